package com.lorrevex.cloudjdbc.logging;

/**
 * Logging by source: a_source is a name or the object that logs, whose class name is used. Lines
 * go to hackLog; trace and debug only when hackLog.IS_TRACE is set.
 */
public abstract class absCcLogging
{
   public static void trace(Object a_source, String a_message)
   {
      hackLog.trace(sourceName(a_source) + ": " + a_message);
   }

   public static void debug(Object a_source, String a_message)
   {
      // debug goes through hackLog.trace as well, so it too is written only when tracing is on.
      hackLog.trace(sourceName(a_source) + ": " + a_message);
   }

   public static void error(Object a_source, String a_message)
   {
      hackLog.write(sourceName(a_source) + ": " + a_message);
   }

   public static void error(Object a_source, Throwable a_error)
   {
      hackLog.write(sourceName(a_source) + ": " + a_error.getClass().getSimpleName() + " " + a_error.getMessage());
      hackLog.write(a_error);
   }

   private static String sourceName(Object a_source)
   {
      // A null source throws NullPointerException: it is not a String, so getClass() is called on
      // null.
      return (a_source instanceof String) ? (String) a_source : a_source.getClass().getSimpleName();
   }
}
