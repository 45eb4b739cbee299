package com.lorrevex.cloudjdbc.exceptions;

/**
 * Raised when a request through the driver's utility layer fails.
 */
public class SecurityAccessException extends Exception {

	/**
	 * Constructor to specify an error message.
	 * 
	 * @param a_message The error message/description
	 */
	public SecurityAccessException(String a_message) {
		// The message is passed on unchanged and is what getMessage returns.
		super(a_message);
	}

	/**
	 * Constructor to specify an error message and an underlying cause.
	 * 
	 * @param a_message The error message/description
	 * @param a_throwable The underlying cause (Throwable), if any, for this exception
	 */
	public SecurityAccessException(String a_message, Throwable a_throwable) {
		// The cause is kept for getCause and shows in stack traces.
		super(a_message, a_throwable);
	}

}
