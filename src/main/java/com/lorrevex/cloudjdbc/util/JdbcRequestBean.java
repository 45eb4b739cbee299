package com.lorrevex.cloudjdbc.util;

import java.io.File;

/**
 * One request to JdbcProcessor (RESET, QUERY, UPDATE or EXECUTE) and, once processed, its answer:
 * the result file of a query or the statement result of an update or execute.
 */
public class JdbcRequestBean
{
   /**
    * Fields are package-private; JdbcProcessor reads and writes them directly.
    */
   String requestType;
   String query;
   String parameters;
   /**
    * JdbcProcessor neither reads nor sets this; runPreparedExecute sets it only to log it
    * afterwards.
    */
   String statementString;
   File   resultFile;
   String statementResult;

   /**
    * Both may be null; LorreVexUtil passes nulls and fills the fields through setters.
    */
   public JdbcRequestBean(String requestType, String query)
   {
      this.requestType = requestType;
      this.query = query;
   }

   public void setRequestType(String requestType)
   {
      this.requestType = requestType;
   }

   public void setQuery(String query)
   {
      this.query = query;
   }

   // parameters as <params><parm><num>n</num><value>v</value></parm>…</params>, or ""
   public void setParameters(String parameters)
   {
      this.parameters = parameters;
   }

   public String getStatementString()
   {
      return statementString;
   }

   public void setStatementString(String statementString)
   {
      this.statementString = statementString;
   }

   public File getResultFile()
   {
      return resultFile;
   }

   public String getStatementResult()
   {
      return statementResult;
   }
}
