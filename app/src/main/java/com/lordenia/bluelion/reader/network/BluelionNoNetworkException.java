/*
 * Checked exception, outside the API exception hierarchy, that takes a message and optionally a
 * cause.
 */
package com.lordenia.bluelion.reader.network;

public class BluelionNoNetworkException extends Exception {
	private static final long serialVersionUID = -4388833559123174124L;

	public BluelionNoNetworkException(String msg) {
		super(msg);
	}

	public BluelionNoNetworkException(String msg, Throwable t) {
		super(msg, t);
	}
}
