package com.fenvenex.utilities.sqlparser.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;

/**
 * Helpers for reading and writing files, resources and streams
 */
public class SqlFileUtil implements Serializable {
  private static final long serialVersionUID = 1L;


  public static void writeFile(String filename, String contents, String encoding) throws IOException {

  	// A null encoding falls back to UTF-8.
  	if(encoding == null) { encoding = SqlEnvironment.CHARACTER_ENCODING; }
  	// An existing file is overwritten.
  	OutputStreamWriter osw = new OutputStreamWriter(
  					new FileOutputStream(filename),
  					encoding);
  	osw.write(contents);
  	osw.close();
  }

  public static void writeFile(String filename, String contents) throws IOException {

    writeFile(filename, contents, SqlEnvironment.CHARACTER_ENCODING);
  }

  public static void writeFile(String filename, byte[] contents) throws IOException {

    FileOutputStream fos = new FileOutputStream(new File(filename));
    fos.write(contents);
    fos.close();
  }


  /**
   * Reads encoded resource file
   */
  public static String readResource(Class root, String fileName) throws IOException {
    InputStream is = root.getResourceAsStream(fileName);
    // getResourceAsStream returns null for a missing resource, and the reader then throws
    // NullPointerException.
    return readStream(new InputStreamReader(is, SqlEnvironment.CHARACTER_ENCODING));
  }


  /**
   * Reads encoded resource file
   */
  public static String readResource(String fileName) throws IOException {
    // The resource is looked up through the thread context class loader, so the name is resolved
    // from the class path root.
    InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
    Reader rdr = new InputStreamReader(is, SqlEnvironment.CHARACTER_ENCODING);
    return readStream(rdr);
  }

  /**
   * Reads encoded local file
   */
  public static String readFile(File file) throws IOException {
    return readFile(file, SqlEnvironment.CHARACTER_ENCODING);
  }

  /**
   * Reads encoded local file
   */
  public static String readFile(File file, String encoding) throws IOException {
    InputStream is = new FileInputStream(file);
    Reader r = new InputStreamReader(is, encoding);
    return readStream(r);
  }

  /**
   * Reads encoded local file
   */
  public static String readFile(String fileName) throws IOException {
    return readFile(fileName, SqlEnvironment.CHARACTER_ENCODING);
  }

  /**
   * Reads encoded local file
   */
  public static String readFile(String fileName, String encoding) throws IOException {
    InputStream is = new FileInputStream(fileName);
    Reader r = new InputStreamReader(is, encoding);
    return readStream(r);
  }

  /**
   * Reads a stream using the platform default encoding
   */
  public static String readFile(InputStream is) throws IOException {
    // Unlike the other readers, this one uses the platform default encoding.
    Reader r = new InputStreamReader(is);
    return readStream(r);
  }


  /**
   * Reads a Reader character stream into a String
   */
  public static String readStream(Reader reader) throws IOException {
    BufferedReader br = new BufferedReader(reader);
    String ln;
    StringBuffer src = new StringBuffer(100);

    // readLine() drops line terminators, so every line, including the last, ends with a single
    // "\n"; "\r\n" input comes back as "\n", and an empty input gives "".
    while((ln = br.readLine()) != null) {
      src.append(ln);
      src.append("\n");
    }

    // The reader passed in is closed here.
    br.close();

    return src.toString();
  }

	/**
	 * Create a new directory, a trailing slash is ignored
	 * @param dir
	 */
	public static boolean createDirectory(String dir)
	{
		try
		{
  		File fd;
			if((dir.endsWith("/")) || (dir.endsWith("\\")))
			{
				fd = new File(dir.substring(0,dir.length()-1));
			}
			else
			{
				fd = new File(dir);
			}
    	// Returns false if the directory already exists or cannot be made.
    	return fd.mkdirs();
		}
		catch(Exception iox)
		{
			System.out.println(iox);
		}
		return false;
	}
	
	/** 
	 * Strip trailing slash from a directory path
	 * @param path the full filename
	 * @return the path without trailing slash
	 */
	public static String trimLastSlash(String path) {
	  
  	String result = path;
  	// Everything from the last '/' or '\' onward is removed, not just a trailing one: "a/b/c.txt"
  	// becomes "a/b", and "a/b/" becomes "a/b".
  	int idx1 = path.lastIndexOf("/");
  	int idx2 = path.lastIndexOf("\\");
  	// When only one kind of separator occurs, both indexes take its position; with neither, the
  	// path is returned unchanged.
  	if(idx1 == -1) idx1 = idx2;
  	if(idx2 == -1) idx2 = idx1;

  	idx1 = Math.max(idx1, idx2); 
  	if(idx1 != -1) result = path.substring(0, idx1);
  	return result;
	}
  /**
   * Copy InputStream to an OutputStream.
   * InputStream must be closed by caller.
   *
   * @param source InputStream
   * @param target OutputStream
   *
   */
  public static void copy(InputStream source, OutputStream target) throws IOException {
    
  	// 63 KiB buffer, 63 * 1024 = 64512 bytes.
  	int chunkSize = 64512; 
  	byte[] ba = new byte[chunkSize];
      
    while(true)
    {
      int bytesRead = readBlocking(source, ba, 0, chunkSize);

      // A short or empty read happens only at end of stream, because readBlocking keeps reading
      // until the buffer is full.
      if(bytesRead <= 0) break;
      // The target stream is neither flushed nor closed here.
      target.write(ba, 0, bytesRead);
    }
  }

  
  /**
   * Read at most len characters from in into b[off]. This will repeatedly
   * read from in until len characters are read into b, or until in returns
   * -1 (end of file).
   */
  public static final int readBlocking(InputStream in, byte[] b, long off,
                                       int len) throws IOException {
    int totalBytesRead = 0;
    
    // A single read() may return fewer bytes than asked for, so this loops until len bytes arrive
    // or the stream ends.
    while(totalBytesRead < len) {
      int bytesRead = in.read(b,
                              (int) (off + totalBytesRead),
                              len    - totalBytesRead);

      if(bytesRead < 0) {
          break;
      }

      totalBytesRead += bytesRead;
    }

    // This is less than len only when end of stream was reached; 0 means nothing was left.
    return totalBytesRead;
  }

}
