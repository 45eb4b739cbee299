package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Exceptions;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.io.File;
import java.sql.SQLException;

/**
 * Base of the processors that run one request against a host: the query with its parameters, the
 * host's connection bean and whether the tier is restricted to 10 rows.
 */
public abstract class absJdbcProcessor
{
   protected ConnectionBean sourceHost;
   protected String         query;
   protected String         requestParms;
   protected String         dbType;
   protected boolean        isRestricted;

   /**
    * Only the restriction is set; host, query and parameters stay null until a subclass fills
    * them.
    */
   public absJdbcProcessor(boolean isRestricted)
   {
      this.isRestricted = isRestricted;
   }

   public absJdbcProcessor(ConnectionBean sourceHost, String query, boolean isRestricted)
   {
      // Without parameters, requestParms is null, not the empty string.
      this(sourceHost, query, null, isRestricted);
   }

   public absJdbcProcessor(ConnectionBean sourceHost, String query, String requestParms, boolean isRestricted)
   {
      this.sourceHost = sourceHost;
      this.query = query;
      this.requestParms = requestParms;
      this.isRestricted = isRestricted;
   }

   /**
    * JdbcProcessor calls this with true for a RESET request.
    */
   public abstract void validate(boolean rebuild) throws SQLException;

   /**
    * May return null when the query runs in chunks on a thread; JdbcProcessor then waits on that
    * thread for the file.
    */
   public abstract File processQuery() throws SQLException;

   public abstract int processUpdate() throws SQLException;

   public abstract String processExecute() throws SQLException;

   public abstract int processPreparedStatement() throws SQLException;

   /**
    * Errors come back as a File, the same type processQuery returns.
    */
   public static File makeExceptionFile(String code, String message)
   {
      return Exceptions.makeExceptionFile(code, message);
   }

   public static File makeExceptionFile(Exception e)
   {
      return Exceptions.makeExceptionFile(e);
   }

   public static File makeExceptionFile(Throwable e)
   {
      return Exceptions.makeExceptionFile(e);
   }
}
