package com.seldetra.core.url;

/** A URL this driver cannot read; the message is an {@code FdbcError} text, ready to print. */
public class MalformedUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so every caller of JdbcUrlParser.parse has to handle a URL that does not read.
     */
    public MalformedUrlException(String message) {
        super(message);
    }
}
