package com.lorrevex.cloudjdbc.exceptions;

/**
 * Raised when Oracle SaaS (BI Publisher) refuses or fails a call.
 */
public class OracleSaasException extends Exception {

	/**
	 * Constructor to specify an error message.
	 * 
	 * @param a_message The error message/description
	 */
	public OracleSaasException(String a_message) {
		// The message is passed on unchanged and is what getMessage returns.
		super(a_message);
	}

	/**
	 * Constructor to specify an error message and an underlying cause.
	 * 
	 * @param a_message The error message/description
	 * @param a_throwable The underlying cause (Throwable), if any, for this exception
	 */
	public OracleSaasException(String a_message, Throwable a_throwable) {
		// The cause is kept for getCause and shows in stack traces.
		super(a_message, a_throwable);
	}

}
