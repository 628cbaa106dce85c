/*
 * A checked exception that carries a message and the underlying cause of a database failure.
 */
package com.lordenia.bluelion.reader.persist;

/**
 * A failure of the local database.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = -3570466829914093560L;

	public PersistenceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
