package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.uuidGenerator;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Locale;

public class ProcessorOracleBI extends absJdbcProcessor
{
   /**
    * Holds the background thread of a chunked query. It stays null unless processQuery chose
    * chunking, and its getResult holds the file once the thread finishes.
    */
   public queryThread                       thread     = null;
   private String                           queryUUID;
   private boolean chunking=false;
   public long usage=0;
   /**
    * cancel sets this flag, and runChunker reads it after each chunk that has rows.
    */
   private Boolean stopChunker=false;

   public ProcessorOracleBI(boolean isRestricted)
   {
      super(isRestricted);
      dbType = "orabi";
   }

   public ProcessorOracleBI(ConnectionBean sourceHost, String query, boolean isRestricted)
   {
      super(sourceHost, query, isRestricted);
      new SaasCatalog(sourceHost);
      dbType = "orabi";
   }

   public ProcessorOracleBI(ConnectionBean sourceHost, String query, String requestParms, boolean isRestricted)
   {
      super(sourceHost, query, requestParms, isRestricted);
      new SaasCatalog(sourceHost);
      dbType = "orabi";
   }

   /*
    * Call validate to make sure the connection is up and running.
    */
   @Override
   public void validate(boolean rebuild) throws SQLException
   {
      SaasGenericQuery runner = new SaasGenericQuery(sourceHost);

      runner.validate(rebuild);
   }

   @Override
   public File processQuery() throws SQLException
   {
      SaasGenericQuery runner = new SaasGenericQuery(sourceHost);

      // Validation without rebuild runs before anything is prepared, so a connection failure is
      // thrown as SQLException before any thread starts.
      runner.isVersion2 = true;
      runner.validate(false);

      if (isRestricted)
      {
         // For example, "select a from t" becomes "select * from ( select a from t ) where
         // rownum<11", which yields at most ten rows.
         query = "select * from ( " + query + " ) where rownum<11";
      }

      // The restriction wrap comes first, so a wrapped metadata query no longer equals its
      // template and passes through unmapped.
      String sql = SqlMap.checkQuery("saas", query);

      if (StringUtil.isValid(requestParms))
      {
         // Parameters are filled after mapping, because the mapped metadata queries carry the "?"
         // placeholders that makeSql replaces.
         sql = SqlMap.makeSql(sql, requestParms);
      }

      // A restricted query is cut to 10 rows above, which need no chunks: it runs as one report.
      chunking = !isRestricted && isChunking(sql);

      if (chunking)
      {

         // The thread is started before queryUUID is assigned.
         String queryUUID = uuidGenerator.getUUID();
         this.thread = new queryThread(queryUUID, sql, runner);
         this.thread.setDaemon(true);
         this.thread.start();
         this.queryUUID = queryUUID;

         // Returning null tells the caller the result is not ready yet; it arrives later through
         // thread.
         return null;
      } else
      {
         try
         {
            // The SQL travels Base64-encoded with format "xml", and the report file is returned as
            // it comes back.
            return runner.runReport(null, "xml", Base64Util.encode64(sql));
         } catch (IOException e)
         {
            // These three failures become a returned error file. A SQLException from validate is
            // still thrown to the caller.
            return absJdbcProcessor.makeExceptionFile(e);
         } catch (XMLException e)
         {
            return absJdbcProcessor.makeExceptionFile(e);
         } catch (OracleSaasException e)
         {
            return absJdbcProcessor.makeExceptionFile(e);
         }
      }
   }

   /**
    * <p>
    * Thread that runs a chunked query in the background.
    * </p>
    */
   public class queryThread extends Thread
   {

      /**
       * run sets this flag to true and kill sets it to false; keepRunning reads it.
       */
      private Boolean           m_keepRunning = true;
      private String            uuid;
      private String            sql;
      private SaasGenericQuery  runner;
      /**
       * Null until threadMain ends; it then holds either the merged data file or an error file.
       */
      private File              fileResult;
      /**
       * True only while threadMain is working. The finally block resets it even when runChunker
       * throws.
       */
      private Boolean           m_isRunning    = false;

      public queryThread(String uuid, String sql, SaasGenericQuery runner)
      {
         this.uuid = uuid;
         this.sql = sql;
         this.runner = runner;
      }

      public File getResult()
      {
         return this.fileResult;
      }

      public boolean isRunning()
      {
         return m_isRunning;
      }

      /**
       * cancel does not stop a report that is already running. It sets stopChunker, which
       * runChunker checks only after a chunk with rows; stored chunk files are deleted at that
       * point.
       */
      public void cancel()
      {
         this.kill();
         synchronized (this.m_isRunning)
         {
            this.m_isRunning = false;
         }
         synchronized (stopChunker)
         {
            stopChunker=true;
         }
      }

      public void kill()
      {
         try
         {
            synchronized (this.m_keepRunning)
            {
               absCcLogging.trace(this, "CcThread: [" + this.toString() + "] completed.");
               // threadStop is an empty hook here, so kill only sets m_keepRunning to false, and
               // runChunker does not read that flag.
               this.threadStop();
               this.m_keepRunning = false;
            }
         } catch (Exception e)
         {
            absCcLogging.error(this, e);
         }
      }

      @Override
      public void run()
      {
         try
         {
            synchronized (this.m_keepRunning)
            {
               this.m_keepRunning = true;
            }
            absCcLogging.trace(this, "CcThread: [" + this.toString() + "] started.");
            this.threadMain();
         } catch (Exception e)
         {
            absCcLogging.error(this, e);
            e.printStackTrace();
         }
      }

      public void threadMain()
      {
         try
         {
            synchronized (this.m_isRunning)
            {
               this.m_isRunning = true;
            }

            // Blocks until every chunk has been fetched and merged, or until the loop stops on a
            // cancel.
            this.fileResult = runChunker(sql, runner);

            synchronized (this.m_isRunning)
            {
               this.m_isRunning = false;
            }
         } catch (Exception ee)
         {
            absCcLogging.error(this, ee);
            // Both catch blocks store an error file in fileResult, so getResult returns a file
            // even when runChunker fails with an Exception or an Error.
            this.fileResult = absJdbcProcessor.makeExceptionFile(ee);
         } catch (Throwable ee)
         {
            absCcLogging.error(this, ee);
            this.fileResult = absJdbcProcessor.makeExceptionFile(ee);
         } finally
         {
            synchronized (this.m_isRunning)
            {
               this.m_isRunning = false;
            }

         }
      }

      /**
       * <P>
       * Hook called when the thread is killed.
       * </P>
       */
      protected void threadStop()
      {
      }

      /**
       * Returns false if reading the flag throws.
       */
      protected boolean keepRunning()
      {
         try
         {
            boolean running;
            synchronized (this.m_keepRunning)
            {
               running = this.m_keepRunning;
            }
            return running;

         } catch (Exception e)
         {
            absCcLogging.error(this, e);
         }
         return false;

      }

   }

   /**
    * Returns a fixed 0 without sending anything to the server; the next two methods likewise
    * return fixed values.
    */
   @Override
   public int processUpdate() throws SQLException
   {
      return 0;
   }

   @Override
   public String processExecute() throws SQLException
   {
      return "true";
   }

   @Override
   public int processPreparedStatement() throws SQLException
   {
      return 1;
   }

   /**
    * Matches the hint marker in any letter case anywhere in the SQL, including inside string
    * literals.
    */
   private boolean isChunking(String sql)
   {
      // /*chunk <order column> <chunk size>*/

      if (sql.toUpperCase(Locale.ROOT).contains("/*CHUNK"))
      {
         return true;
      }
      return false;
   }

   private File validChunkQuery(String sql) throws IOException
   {
      File answer = null;
      // cannot have unqualified * clauses.
      int from = 0;
      int loc = sql.indexOf("*", from);
      while (loc >= 0)
      {
         if (loc == 0)
         {
            // invalid, leading *
            answer = FileUtil.createTempFile("error", ".xml");
            FileUtil.writeBytesToFile(answer,                                                                                "<ROWSET>".getBytes(
               StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(answer, "<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(
               StandardCharsets.UTF_8));
            FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
            return answer;
         }

         if (sql.charAt(loc - 1) == '.' || sql.charAt(loc - 1) == '/' || sql.charAt(loc + 1) == '/')
         {
            // ok go to next one;
            from = loc + 1;
            loc = sql.indexOf("*", from);
            continue;
         }

         // invalid, unqualified *
         answer = FileUtil.createTempFile("error", ".xml");
         FileUtil.writeBytesToFile(answer,                                                                                "<ROWSET>".getBytes(
            StandardCharsets.UTF_8));
         FileUtil.appendBytesToFile(answer, "<ROW><ERROR>Invalid Chunking Query</ERROR><MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>".getBytes(
            StandardCharsets.UTF_8));
         FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
         return answer;
      }

      return null;
   }

   private File runChunker(String sql, SaasGenericQuery runner) throws SQLException, IOException
   {
      runner.isVersion2 = true;
      // This calls the processor's own validate, which builds a separate SaasGenericQuery rather
      // than using runner.
      this.validate(false);

      {
         File errorCheck = validChunkQuery(sql); // no unqualified *
         if (errorCheck != null)
         {
            return errorCheck;
         }
      }

      String chunkSql = sql;
      int loc = chunkSql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK");
      String part = chunkSql.substring(loc);
      int end = part.lastIndexOf("*/");
      String inner = part.substring("/*CHUNK".length(), end);
      inner = inner.trim().replaceAll("\\s+", ":");

      ArrayList<String> parts = StringSplitter.split(inner, ':');

      String newQuery = "SELECT * FROM (";
      int selectLoc = chunkSql.toUpperCase(Locale.ROOT).indexOf("SELECT");
      // Example: rank 2500 with size 1000 gives CEIL(2.5) = 3, so rows ranked 2001-3000 fall in
      // chunk 3; ties share a rank and so stay in one chunk, and the ranks after them go on
      // without a gap, so no chunk before the last is empty.
      newQuery = newQuery + "SELECT CEIL((dense_rank() OVER(order by " + parts.get(0) + ")) / " + parts.get(1) + ") BRIDGE_CHUNK, ";

      // Everything after the first SELECT is reused, hint included, and any text before it is
      // dropped. Every ";" is removed so the subquery stays a single statement.
      String noSel = chunkSql.substring(selectLoc + "SELECT".length());
      noSel = noSel.replaceAll(";", "");
      newQuery = newQuery + noSel;
      newQuery = newQuery + " ) WHERE BRIDGE_CHUNK=<<chunk>>";

      try
      {
         int chunkNum = 1;

         ArrayList<File> chunkFiles = new ArrayList<File>();
         while (true)
         {
            // Each pass puts the current chunkNum, starting at 1, in place of <<chunk>>.
            String encodedQuery = newQuery.replaceAll("<<chunk>>", Integer.toString(chunkNum));

            File chunkFile = runner.runReport(null, "xml", Base64Util.encode64(encodedQuery));
            // Only the rows between the ROWSET tags are kept, so mergeFiles can wrap every chunk
            // in one ROWSET. The full report file is deleted at once.
            File chunkRows = FileUtil.contentBetween("<ROWSET>", "</ROWSET>", chunkFile);
            FileUtil.delete(chunkFile);

            // A body of 20 bytes or fewer counts as no rows and ends the loop, since it lies past
            // the last chunk.
            if (chunkRows.length() > 20)
            {
               chunkFiles.add(chunkRows); // full chunkFile
               chunkNum++;
               // When stopChunker is set, every stored chunk file is deleted and the loop ends.
               synchronized (stopChunker)
               {
                  if(!stopChunker) { continue; }
                  for (File ff : chunkFiles)
                  {
                     FileUtil.delete(ff);
                  }
               }
               break; // cancelled
            } else
            {
               break; // exit the loop
            }
         }

         return mergeFiles(chunkFiles);
      } catch (IOException e)
      {
         return absJdbcProcessor.makeExceptionFile(e);
      } catch (XMLException e)
      {
         return absJdbcProcessor.makeExceptionFile(e);
      } catch (OracleSaasException e)
      {
         return absJdbcProcessor.makeExceptionFile(e);
      }
   }

   /**
    * Writes the opening tag, appends each file's rows in list order and deletes each file after
    * use, then closes the tag. An empty list gives an empty ROWSET.
    */
   private File mergeFiles(ArrayList<File> files) throws IOException
   {
      File answer = FileUtil.createTempFile("data", ".xml");
      FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));

      for (File ff : files)
      {
         FileUtil.mergeFiles(answer, ff);
         FileUtil.delete(ff);
      }

      FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));

      return answer;
   }
}
