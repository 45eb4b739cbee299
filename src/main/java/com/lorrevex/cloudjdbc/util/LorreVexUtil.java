/*
 * Wraps each database operation in a JdbcRequestBean whose request type is RESET, QUERY, UPDATE or
 * EXECUTE. It hands the bean to a new JdbcProcessor built from the caller's ConnectionBean and
 * reads the answer back from the bean that processRequest returns. Queries return a result file,
 * and updates parse the statement result as a row count. The prepared variants first turn a map of
 * parameter positions to values into an XML params string. Each call builds its own JdbcProcessor,
 * so anything that must last between calls travels in the ConnectionBean.
 */
package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.coreutil.Exceptions;
import com.lorrevex.cloudjdbc.exceptions.SecurityAccessException;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;

public class LorreVexUtil
{
   private String  nonce             = null;
   /**
    * Set to true by cancel while holding this instance's lock.
    */
   private Boolean stopProcessing    = false;

   public LorreVexUtil()
   {
   }
   
   public String getVersion()
   {
      return "1.5";
   }

   /**
    * Builds a processor over the connection only to close it. An SQLException is written to the
    * log, message first and then the exception itself, and is not rethrown, so the caller gets no
    * sign that closing failed.
    */
   public void close(ConnectionBean bconn)
   {
      try
      {
         JdbcProcessor jp = new JdbcProcessor(bconn);
         jp.close();
      }
      catch (SQLException e)
      {
         hackLog.write(this.getClass().getSimpleName() + ".close: " + e.getMessage());
         hackLog.write(e);
      }
   }

   /**
    * Sets the stop flag inside a block synchronized on this instance.
    */
   public void cancel()
   {
      synchronized (this)
      {
         stopProcessing = true;
      }
   }

   /**
    * Sends a RESET request with no query text. The returned bean is assigned but not inspected, so
    * the method returns true whenever processRequest returns normally. An SQLException is logged,
    * then rethrown as SecurityAccessException with the original as cause.
    */
   public boolean reset(ConnectionBean bconn) throws SecurityAccessException
   {
      try
      {
         hackLog.write(this.getClass().getSimpleName() + ".reset:  starting");

         JdbcProcessor jp = new JdbcProcessor(bconn);

         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setRequestType("RESET");
         reqBean = jp.processRequest(reqBean);
         hackLog.write(this.getClass().getSimpleName() + ".reset:  done");
         return true;
      }
      catch (SQLException e)
      {
         hackLog.write(e);
         throw new SecurityAccessException(e.getMessage(), e);
      }
   }

   // returns the result file
   public File runQuery(ConnectionBean bconn, String statement) throws SecurityAccessException
   {
      try
      {
         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setQuery(statement);
         reqBean.setRequestType("QUERY");

         JdbcProcessor jp = new JdbcProcessor(bconn);
         reqBean = jp.processRequest(reqBean);
         // The statement is sent as given, with no parameters, and the caller gets whatever file
         // the processor set on the returned bean.
         return reqBean.getResultFile();
      }
      catch (SQLException e)
      {
         throw new SecurityAccessException(e.getMessage(), e);
      }
   }

   // returns the result file
   public File runPreparedQuery(ConnectionBean bconn, String statement, HashMap<Integer, Object> parameters) throws SecurityAccessException
   {
      try
      {
         hackLog.write(this.getClass().getSimpleName() + ".runPreparedQuery: starting " + bconn.toString());
         String parms = "<params>";
         // An empty map sends an empty parameter string, not an empty <params/> element. Values
         // are placed in the XML escaped, in the map's key order, and a null value throws.
         if (parameters.size() == 0)
         {
            parms = "";
         }
         else
         {
            for (Integer ii : parameters.keySet())
            {
               parms = parms + "<parm><num>" + ii + "</num><value>" + Exceptions.escapeXml(parameters.get(ii).toString()) + "</value></parm>";
            }
            parms = parms + "</params>";
         }
         // The whole parameter string, values included, goes to the log.
         hackLog.write(this.getClass().getSimpleName() + ".runPreparedQuery: parameters " + parms);

         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setQuery(statement);
         reqBean.setRequestType("QUERY");
         reqBean.setParameters(parms);

         JdbcProcessor jp = new JdbcProcessor(bconn);
         hackLog.write(this.getClass().getSimpleName() + ".runPreparedQuery: processing request");
         reqBean = jp.processRequest(reqBean);
         hackLog.write(this.getClass().getSimpleName() + ".runPreparedQuery: result file [" + reqBean.getResultFile().getAbsolutePath() + "]");
         return reqBean.getResultFile();
      }
      catch (SQLException e)
      {
         throw new SecurityAccessException(e.getMessage(), e);
      }
   }

   /**
    * Sends an UPDATE and parses the statement result as a decimal int. A null or non-numeric
    * result raises NumberFormatException, which this catch does not handle.
    */
   public int runUpdate(ConnectionBean bconn, String statement) throws SecurityAccessException
   {
      try
      {
         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setQuery(statement);
         reqBean.setRequestType("UPDATE");

         JdbcProcessor jp = new JdbcProcessor(bconn);
         reqBean = jp.processRequest(reqBean);
         return Integer.parseInt(reqBean.getStatementResult());
      }
      catch (SQLException e)
      {
         throw new SecurityAccessException(e.getMessage(), e);
      }
   }

   /**
    * Builds the params string the same way runPreparedQuery does, so an empty map sends an empty
    * string. It sends the string with an UPDATE request and parses the count as runUpdate does. An
    * SQLException is wrapped in a new SQLException that keeps the original as its cause.
    */
   public int runPreparedUpdate(ConnectionBean bconn, String statement, HashMap<Integer, Object> parameters) throws SQLException
   {
      try
      {
         String parms = "<params>";
         if (parameters.size() == 0)
         {
            parms = "";
         }
         else
         {
            for (Integer ii : parameters.keySet())
            {
               parms = parms + "<parm><num>" + ii + "</num><value>" + Exceptions.escapeXml(parameters.get(ii).toString()) + "</value></parm>";
            }
            parms = parms + "</params>";
         }

         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setQuery(statement);
         reqBean.setRequestType("UPDATE");
         reqBean.setParameters(parms);

         JdbcProcessor jp = new JdbcProcessor(bconn);
         reqBean = jp.processRequest(reqBean);
         return Integer.parseInt(reqBean.getStatementResult());

      }
      catch (SQLException e)
      {
         throw new SQLException(e);
      }
   }

   public boolean runExecute(ConnectionBean bconn, String statement) throws SecurityAccessException
   {
      throw new SecurityAccessException("Not Implemented");
   }

   /**
    * Sends an EXECUTE request that carries the statement both as query and as statement string,
    * together with the params. It returns true only when the statement result is "true" or "1",
    * ignoring case. Any other result, for example "false" or "0", becomes an SQLException whose
    * message is that result.
    */
   public boolean runPreparedExecute(ConnectionBean bconn, String statement, HashMap<Integer, Object> parameters) throws SQLException
   {
      boolean answer = false;

      try
      {
         String parms = "<params>";
         if (parameters.size() == 0)
         {
            parms = "";
         }
         else
         {
            for (Integer ii : parameters.keySet())
            {
               parms = parms + "<parm><num>" + ii + "</num><value>" + Exceptions.escapeXml(parameters.get(ii).toString()) + "</value></parm>";
            }
            parms = parms + "</params>";
         }
         JdbcRequestBean reqBean = new JdbcRequestBean(null, null);
         reqBean.setQuery(statement);
         reqBean.setParameters(parms);
         reqBean.setStatementString(statement);
         reqBean.setRequestType("EXECUTE");

         JdbcProcessor jp = new JdbcProcessor(bconn);
         reqBean = jp.processRequest(reqBean);
         hackLog.write("runPreparedExecute: " + reqBean.getStatementString());
         if ("true".equalsIgnoreCase(reqBean.getStatementResult()) == false && "1".equalsIgnoreCase(reqBean.getStatementResult()) == false)
            throw new SQLException(reqBean.getStatementResult());
         answer = true;
      }
      catch (SQLException e)
      {
         // Rethrown with the message only, so the original exception is not attached as cause.
         throw new SQLException(e.getMessage());
      }
      return answer;
   }
}
