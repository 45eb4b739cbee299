package com.fenvenex.utilities.exception;

/**
 * Carries no extra state; it exists so callers can catch failures from REST work separately from
 * other cascading exceptions.
 */
public class RestException extends CascadingException {

	/**
	 * Constructor to specify an error message.
	 * 
	 * @param a_message The error message/description
	 */
	public RestException(String a_message) {
		super(a_message);
	}

	/**
	 * Constructor to specify an error message and an underlying cause.
	 * 
	 * @param a_message The error message/description
	 * @param a_throwable The underlying cause (Throwable), if any, for this exception
	 */
	public RestException(String a_message, Throwable a_throwable) {
		super(a_message, a_throwable);
	}
	
}
