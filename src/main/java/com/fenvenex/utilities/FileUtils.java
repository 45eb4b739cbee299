/*
 * Moves bytes between streams, byte arrays and files. Input streams are drained in 8 KB chunks,
 * either into a String or into a temporary file. Byte arrays are written to a new temporary file
 * or a named path, or appended to an existing file. Temporary files come from
 * FileUtil.createTempFile, and neither reading method closes the InputStream it is given.
 */
package com.fenvenex.utilities;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	public static String getStringFromInputStream(InputStream is) throws IOException {
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
		    byte[] buffer = new byte[8192];
		    for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
		        os.write(buffer, 0, len);
		    }
		    // Decodes the collected bytes with the platform default charset.
		    return new String(os.toByteArray());
		}
	}

	public static File getBytesFromInputStream(InputStream is) throws IOException {
		// The stream is copied straight into this temporary file, and its File handle is returned
		// rather than the bytes.
		File l_temp = FileUtil.createTempFile("resp", "bin");
		FileOutputStream l_tfos = new FileOutputStream(l_temp);
		
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
		    byte[] buffer = new byte[8192];
		    for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
		    	l_tfos.write(buffer, 0, len);
		    }
		    l_tfos.close();
		    return l_temp;
		}
	}
	
    public static File writeBytesToFile(byte[] a_data) throws IOException {
        File l_newFile = FileUtil.createTempFile("FileUtil", "tmp");
        FileOutputStream l_writer = new FileOutputStream(l_newFile);
        l_writer.write(a_data);
        l_writer.close();
        return l_newFile;
    }

    public static File writeBytesToFile(String a_fileName, byte[] a_data) throws IOException {
        File l_newFile = new File(a_fileName);
        return writeBytesToFile(l_newFile, a_data);
    }

    /**
     * Opens without append, so any existing content of a_file is replaced.
     */
    public static File writeBytesToFile(File a_file, byte[] a_data) throws IOException {  
        FileOutputStream l_writer = new FileOutputStream(a_file);
        l_writer.write(a_data);
        l_writer.close();
        return a_file;
    }

    /**
     * Append mode keeps the existing bytes: a 10-byte file given 5 more ends at 15 bytes.
     */
    public static File appendBytesToFile(File a_file, byte[] data) throws IOException {
     	FileOutputStream l_writer = new FileOutputStream(a_file, true);
    	l_writer.write(data);
    	l_writer.close();
    	return a_file;
    }
}
