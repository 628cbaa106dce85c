/*
 * Checked exception that carries only a message and has no cause constructor.
 */
package com.lordenia.bluelion.reader.network;

public class BluelionAuthenticationException extends Exception {
	private static final long serialVersionUID = -6696421461978790776L;

	public BluelionAuthenticationException(String msg) {
		super(msg);
	}	
}
