package com.lorrevex.cloudjdbc.util;

import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleBI;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleSaaS;
import com.lorrevex.cloudjdbc.oracle.absJdbcProcessor;

import java.io.File;
import java.sql.SQLException;

/**
 * Runs one JdbcRequestBean on the processor for the bean's database type: ProcessorOracleBI for
 * "orabi", else ProcessorOracleSaaS ("saas").
 */
public class JdbcProcessor
{
   private ConnectionBean    bean;
   /**
    * Replaced on every processRequest, so close() acts only on the processor of the latest
    * request.
    */
   private absJdbcProcessor  processor = null;

   public JdbcProcessor(ConnectionBean bean)
   {
      this.bean = bean;
   }

   public JdbcRequestBean processRequest(JdbcRequestBean request) throws SQLException
   {
      hackLog.write(getClass().getSimpleName() + ".processRequest: " + request.requestType);
      // The processor is built before the request type is checked, so an unknown type still
      // constructs one before the exception.
      if ("orabi".equalsIgnoreCase(bean.getDbType()))
         processor = new ProcessorOracleBI(bean, request.query, request.parameters, bean.isLimited());
      else
         processor = new ProcessorOracleSaaS(bean, request.query, request.parameters, bean.isLimited());

      if ("RESET".equalsIgnoreCase(request.requestType))
      {
         // RESET sets neither resultFile nor statementResult.
         processor.validate(true);
      }
      else if ("QUERY".equalsIgnoreCase(request.requestType))
      {
         File l_result = processor.processQuery();
         // a chunked query hands back null and leaves its thread to gather the chunks
         if (l_result == null)
            l_result = chunkedResult();
         request.resultFile = l_result;
      }
      else if ("UPDATE".equalsIgnoreCase(request.requestType))
      {
         // Stored as text; LorreVexUtil parses it back to an int.
         request.statementResult = Integer.toString(processor.processUpdate());
      }
      else if ("EXECUTE".equalsIgnoreCase(request.requestType))
      {
         request.statementResult = processor.processExecute();
      }
      else
      {
         // Type names match in any case; a null type also ends here.
         throw new SQLException("Unknown request type [" + request.requestType + "]");
      }
      return request;
   }

   // waits for the chunking thread and takes its merged file
   private File chunkedResult() throws SQLException
   {
      try
      {
         // Any processor that is not SaaS is taken to be BI, since only those two are ever built.
         if (processor instanceof ProcessorOracleSaaS)
         {
            ProcessorOracleSaaS.queryThread l_thread = ((ProcessorOracleSaaS) processor).thread;
            l_thread.join();
            return l_thread.getResult();
         }
         ProcessorOracleBI.queryThread l_thread = ((ProcessorOracleBI) processor).thread;
         l_thread.join();
         return l_thread.getResult();
      }
      catch (InterruptedException e)
      {
         // The chunking thread is cancelled before rethrowing, so an interrupted wait does not
         // leave it running.
         close();
         throw new SQLException("Query interrupted", e);
      }
   }

   // stops a chunking thread that is still running
   public void close() throws SQLException
   {
      // Does nothing until processRequest has built a processor, or when that processor started no
      // thread.
      if (processor instanceof ProcessorOracleSaaS && ((ProcessorOracleSaaS) processor).thread != null)
         ((ProcessorOracleSaaS) processor).thread.cancel();
      if (processor instanceof ProcessorOracleBI && ((ProcessorOracleBI) processor).thread != null)
         ((ProcessorOracleBI) processor).thread.cancel();
   }
}
