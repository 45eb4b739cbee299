/*
 * Keeps a stack of context strings in an ArrayList, recording how clauses nest while SQL is
 * parsed. push and pop add and remove the top entry, and they move a statement counter up or down
 * whenever the entry is one of the four statement-level contexts, so nested statements get rising
 * indexes. The queries join every entry, bottom to top, into one path string and test it by string
 * matching.
 */
package com.fenvenex.utilities.sqlparser.core;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * Used to record contexts as SQL statments are parsed.
 */
public class TokenContext extends ArrayList {
  private static final long serialVersionUID = 1L;

  public static final int STMT_TYPE_SELECT = 0;
  public static final int STMT_TYPE_INSERT = 1;
  public static final int STMT_TYPE_UPDATE = 2;
  public static final int STMT_TYPE_DELETE = 3;

// Top Level Contexts

  public static final String STMTSELECT = ".STMTSELECT";
  public static final String SELECT = ".SELECT";
  public static final String SELECTLIST = ".SELECTLIST";
  public static final String TABLESPEC = ".TABLESPEC";
  public static final String WHERE = ".WHERE";
  public static final String EXISTS = ".EXISTS";
  public static final String IN = ".IN";
  public static final String GROUPBY = ".GROUPBY";
  public static final String HAVING = ".HAVING";
  public static final String ORDERBY = ".ORDERBY";
  public static final String UNION = ".UNION";
  public static final String FUNCTION = ".FUNCTION";
  public static final String FUNCTIONARGS = ".FUNCTIONARGS";

  public static final String STMTINSERT = ".STMTINSERT";
  public static final String INSERTLIST = ".INSERTLIST";
  public static final String VALUES = ".VALUES";

  public static final String STMTUPDATE = ".STMTUPDATE";
  public static final String SET = ".SET";

  public static final String STMTDELETE = ".STMTDELETE";

  /**
   * Starts at -1 so that the first statement context pushed gives index 0, and a SELECT nested
   * inside it gives 1.
   */
  private int _statementIndex = -1;

  public String push(String ctxt) {
    add(ctxt);
    if(ctxt.equals(STMTSELECT)
        || ctxt.equals(STMTINSERT)
        || ctxt.equals(STMTUPDATE)
        || ctxt.equals(STMTDELETE)) {
      _statementIndex++;
    }
    return ctxt;
  }

  /**
   * On an empty stack, peek throws EmptyStackException before anything is removed or the counter
   * is changed.
   */
  public String pop() {
    int len = this.size();
    String ctxt = this.peek();
    this.remove(len-1);
    if(ctxt.equals(STMTSELECT)
        || ctxt.equals(STMTINSERT)
        || ctxt.equals(STMTUPDATE)
        || ctxt.equals(STMTDELETE)) {
      _statementIndex--;
    }
    return ctxt;
  }

  public int getCurrentStatementIndex() {
    return _statementIndex;
  }

  public String peek() {
    int len = this.size();
    if(len == 0) throw new EmptyStackException();
    return (String)this.get(len-1);
  }

  /**
   * No range check is made here; pos 0 is the bottom of the stack.
   */
  public String peekAt(int pos) {
    return (String) this.get(pos);
  }

  public boolean empty() {
    return size() == 0;
  }

  /**
   * Each constant begins with a dot, so the entries join into a path such as
   * ".STMTSELECT.WHERE.IN".
   */
  public String getFullContext() {
    StringBuffer current = new StringBuffer(100);
    for(int i=0; i < size(); i++) {
      current.append(peekAt(i));
    }
    return current.toString();
  }

  public boolean endsWith(String ctxt) {
    return getFullContext().endsWith(ctxt);
  }

  public boolean startsWith(String ctxt) {
    return getFullContext().startsWith(ctxt);
  }

  /**
   * This is a plain substring search on the joined path, so contains(SELECT) is also true when
   * only SELECTLIST is present.
   */
  public boolean contains(String ctxt) {
    return getFullContext().indexOf(ctxt) != -1;
  }

  public String toString() {
    String ctxt = getFullContext();
    if(ctxt.length() == 0) return "<NO CONTEXT>";
    return ctxt;
  }
}
