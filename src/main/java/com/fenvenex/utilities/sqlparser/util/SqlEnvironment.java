package com.fenvenex.utilities.sqlparser.util;

import java.io.File;
import java.io.Serializable;

/**
 * Sets the default encoding to use when reading/writing files
 */
public class SqlEnvironment implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final String CHARACTER_ENCODING = "UTF-8";

	/**
	 * Retrieve the SQL Parser Directory
	 * @return the djeneric dir
	 */
	public static String getDjenericDir() {

		// The directory is created on first use and checked again on every call.
		String djDir = System.getProperty("user.home") +
		                     File.separator + ".djeneric";

		File chk = new File(djDir);
		if (chk.exists() == false) {
			// Failures are only printed, so the returned path may not exist.
			createDirectory(djDir);
		}

		return djDir;
	}

	/**
	 * Retrieve a fully qualified file name
	 * @param propertyFileName
	 * @return full file name
	 */
	public static String getAbsoluteFileName(String propertyFileName) {
		return getDjenericDir() + File.separator +propertyFileName;
	}

	/**
	 * Create a new directory, a trailing slash is ignored
	 * @param dir
	 */
	public static void createDirectory(String dir)
	{
		try
		{
			// Only one trailing separator is removed before the directories are made.
			if((dir.endsWith("/")) || (dir.endsWith("\\")))
			{
				File fd = new File(dir.substring(0,dir.length()-1));
				// mkdirs() also creates any missing parent directories.
				fd.mkdirs();
			}
			else
			{
				File fd = new File(dir);
				fd.mkdirs();
			}
		}
		catch(Exception iox)
		{
			System.out.println("createDirectory " + dir +": " + iox.getMessage());
		}
	}

}
