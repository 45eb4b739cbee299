/*
 * Appends log lines as UTF-8 text to one file under the user's home directory. The write methods
 * emit only when IS_ON is true, and the trace methods forward to write only when IS_TRACE is true.
 * The Exception and Throwable overloads log the message and then one indented class.method(line)
 * line per stack frame.
 */
package com.lorrevex.cloudjdbc.logging;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class hackLog
{
   /**
    * This is the master switch, and it is false by default, so nothing reaches the file until a
    * caller sets it.
    */
   public  static boolean IS_ON=false;
   /**
    * Tracing also needs IS_ON, because trace only forwards to write.
    */
   public  static boolean IS_TRACE=false;

   public static String logFileName = System.getProperty("user.home")+File.separator+".examplevendor"+File.separator+"examplevendorwjdbc.log";


   public static void trace(String ss)
   {
      if(IS_TRACE) { write(ss); }
   }

   public static void write(String ss)
   {
      if(IS_ON)
      {
         try
         {
            // Each line reopens the file by path. An IOException is printed to stderr rather than
            // thrown, so a failed log write does not reach the caller.
            FileUtil.appendBytesToFile(new File(logFileName), (ss+"\n").getBytes(StandardCharsets.UTF_8));
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
   }

   public static void writeTrace()
   {
      write("writetrace");
      StackTraceElement[] trace = Thread.currentThread().getStackTrace();
      for (int xx = 0; xx < trace.length; xx++)
      {
         write(trace[xx].getClassName()+"."+trace[xx].getMethodName()+"("+trace[xx].getLineNumber()+")");
      }
   }

   public static void trace(Exception ee)
   {
      if(IS_TRACE) { write(ee); }
   }

   public static void write(Exception ee)
   {
      if(IS_ON)
      {
         write(ee.getMessage());
         for (StackTraceElement el : ee.getStackTrace())
         {
            write("  "+el.getClassName()+"."+el.getMethodName()+"("+el.getLineNumber()+")");
         }
      }
   }

   public static void trace(Throwable ee)
   {
      if(IS_TRACE) { write(ee); }
   }

   public static void write(Throwable ee)
   {
      if(IS_ON)
      {
         write(ee.getMessage());
         for (StackTraceElement el : ee.getStackTrace())
         {
            write("  "+el.getClassName()+"."+el.getMethodName()+"("+el.getLineNumber()+")");
         }
      }
   }
}
