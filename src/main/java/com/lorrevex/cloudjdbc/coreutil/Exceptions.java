/*
 * Builds small XML error documents in temporary files. Each makeExceptionFile overload writes a
 * ROWSET element holding one ROW with ERROR and MESSAGE children and returns the file. If writing
 * fails, it logs the IOException and returns null. The String overload escapes both code and
 * message, while the Exception and Throwable overloads use the class's simple name as ERROR and
 * the escaped message as MESSAGE.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.logging.absCcLogging;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class Exceptions {
	
	public static File makeExceptionFile(String code,String message)
	{
		try
		{
		// The opening tag is written first and the row and closing tag are appended after it, so
		// the order of these three calls fixes the document layout.
		File f = FileUtil.createTempFile("error", ".xml");
		FileUtil.writeBytesToFile(f, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
		FileUtil.appendBytesToFile(f, ("<ROW><ERROR>" + escapeXml(code) + "</ERROR><MESSAGE>" + escapeXml(message) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
		FileUtil.appendBytesToFile(f, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
		return f;
		}
		catch (IOException ioe)
		{
			// The log tag is the simple class name of a String object, so these failures are
			// logged under "String".
			absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), ioe);
		}
		return null;
	}
	
	/**
	 * An Exception argument resolves to this overload rather than the Throwable one; both produce
	 * the same output.
	 */
	public static File makeExceptionFile(Exception e)
	{
		try
		{
		File f = FileUtil.createTempFile("error", ".xml");
		FileUtil.writeBytesToFile(f, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
		FileUtil.appendBytesToFile(f, ("<ROW><ERROR>" + e.getClass().getSimpleName() + "</ERROR><MESSAGE>" + escapeXml(e.getMessage()) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
		
		FileUtil.appendBytesToFile(f, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
		return f;
		}
		catch (IOException ioe)
		{
			absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), ioe);
		}
		return null;
	}
	
	public static File makeExceptionFile(Throwable e)
	{
		try
		{
		File f = FileUtil.createTempFile("error", ".xml");
		FileUtil.writeBytesToFile(f, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
		FileUtil.appendBytesToFile(f, ("<ROW><ERROR>" + e.getClass().getSimpleName() + "</ERROR><MESSAGE>" + escapeXml(e.getMessage()) + "</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
		
		FileUtil.appendBytesToFile(f, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
		return f;
		}
		catch (IOException ioe)
		{
			absCcLogging.error(new String("absJdbcProcessor").getClass().getSimpleName(), ioe);
		}
		return null;
	}

	// escapes XML special characters; null becomes "null"
	public static String escapeXml(String s)
	{
		if (s == null)
		{
			return "null";
		}
		// "&" must be replaced first, or the ampersands introduced by the later replacements would
		// be escaped again: "<" would end up as "&amp;lt;" instead of "&lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

}
