/*
 * Signals a table parsing failure with a message and, optionally, an underlying cause, both handed
 * to CascadingException.
 */
package com.fenvenex.utilities.parser.table;

import com.fenvenex.utilities.exception.CascadingException;

public class TableParseException extends CascadingException {
    public TableParseException(String a_message) {
        super(a_message);
    }

    public TableParseException(String a_message, Throwable a_throwable) {
        super(a_message, a_throwable);
    }
}
