package com.fenvenex.utilities.sqlparser.core;

/**
 * Raised when a statement cannot be parsed, or by a listener to stop the parse.
 */
public class ParseException extends Exception {
  /**
   * Fixed so serialized instances stay readable across rebuilds of this class.
   */
  private static final long serialVersionUID = 1L;

  public ParseException() {
    super();
  }

  public ParseException(String message) {
    super(message);
  }
}
