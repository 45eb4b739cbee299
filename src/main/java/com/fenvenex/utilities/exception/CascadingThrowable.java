package com.fenvenex.utilities.exception;

/**
 * Implemented by exceptions that can carry an underlying &quot;cause&quot; throwable.
 */
public interface CascadingThrowable {

	/**
	 * @return the underlying cause, or null when there is none
	 */
	Throwable getCause();

}
