/*
 * Checked exception for failed service calls; besides its message it carries an optional
 * user-facing text that stays null until set.
 */
package com.lordenia.bluelion.reader.api;

/**
 * A failed call of the reading service. The error message is the server's
 * user-facing text, when it sent one.
 */
public class BluelionApiException extends Exception {

	private static final long serialVersionUID = 2916537851406382417L;

	/**
	 * Null unless setErrorMsg was called, since no constructor sets it.
	 */
	private String errorMsg;

	public BluelionApiException(String msg) {
		super(msg);
	}

	public BluelionApiException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public BluelionApiException(Throwable cause) {
		super(cause);
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
