/*
 * Network-failure subtype of the API exception, built from a message with or without an underlying
 * cause.
 */
package com.lordenia.bluelion.reader.network;

import com.lordenia.bluelion.reader.api.BluelionApiException;

public class BluelionNetworkException extends BluelionApiException {

	public BluelionNetworkException(String msg) {
		super(msg);
	}

	public BluelionNetworkException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
