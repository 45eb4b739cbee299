package com.fenvenex.utilities.exception;

/**
 * Base class for all exceptions which can contain a &quot;cause&quot; throwable.
 */
public class CascadingException extends Exception implements CascadingThrowable {

	/**
	 * The cause is kept in this field, not passed to the superclass, so getCause always returns it
	 * and initCause cannot change what is reported.
	 */
	private final Throwable m_throwable;
	
	/**
	 * Constructor to specify an error message.
	 * 
	 * @param a_message The error message/description
	 */
	public CascadingException(String a_message) {
		this(a_message, null);
	}

	/**
	 * Constructor to specify an error message and an underlying cause.
	 * 
	 * @param a_message The error message/description
	 * @param a_throwable The underlying cause (Throwable), if any, for this exception
	 */
	public CascadingException(String a_message, Throwable a_throwable) {
		super(a_message);
		m_throwable = a_throwable;
	}
	
	@Override
	public final Throwable getCause() {
		return m_throwable;
	}
	
}
