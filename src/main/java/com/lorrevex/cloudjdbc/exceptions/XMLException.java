package com.lorrevex.cloudjdbc.exceptions;

/**
 * Raised when a text cannot be read as XML.
 */
public class XMLException extends Exception {

	/**
	 * Constructor to specify an error message.
	 * 
	 * @param a_message The error message/description
	 */
	public XMLException(String a_message) {
		// Passed on unchanged; getMessage returns it.
		super(a_message);
	}

	/**
	 * Constructor to specify an error message and an underlying cause.
	 * 
	 * @param a_message The error message/description
	 * @param a_throwable The underlying cause (Throwable), if any, for this exception
	 */
	public XMLException(String a_message, Throwable a_throwable) {
		// The cause is kept for getCause and stack traces.
		super(a_message, a_throwable);
	}

}
