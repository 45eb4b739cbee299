package com.lorrevex.cloudjdbc.coreutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtil {

	public static int MAX_ZIP_BUFFER = 50 * 1024 * 1024;

	public static File createTempFile(String a_prefix, String a_postfix) {
		String userHome = System.getProperty("user.home");
		String top = userHome + File.separator + ".lorrevex" + File.separator + "tmp";
		if (new File(top).exists() == false)
			new File(top).mkdirs();
		return new File(top + File.separator + a_prefix + UUID.randomUUID() + a_postfix);
	}

	public static byte[] fileToBytes(String a_file) throws IOException {
		return fileToBytes(new File(a_file));
	}

	public static String unsafeFileToString(File a_file) {
		String l_answer = null;
		try {
			l_answer = new String(fileToBytes(a_file));
		} catch (IOException e) {
			l_answer = e.getMessage();
		}
		return l_answer;
	}

	public static byte[] fileToBytes(File a_file) throws IOException {
		FileInputStream l_in = new FileInputStream(a_file);
		ByteArrayOutputStream l_bout = new ByteArrayOutputStream();
		int ch = 0;
		while ((ch = l_in.read()) >= 0) {
			l_bout.write(ch);
		}
		l_in.close();
		l_bout.close();
		return l_bout.toByteArray();
	}

	public static byte[] fileToBytesBulk(File a_file, int chunk) throws IOException {
		FileInputStream l_in = new FileInputStream(a_file);
		ByteArrayOutputStream l_bout = new ByteArrayOutputStream();
		int ch = 0;
		byte[] l_ba = new byte[chunk];
		while ((ch = l_in.read(l_ba)) >= 0) {
			l_bout.write(l_ba, 0, ch);
			l_ba = new byte[chunk];
		}
		l_in.close();
		l_bout.close();
		return l_bout.toByteArray();
	}

	private static int chunkSize = 4096 * 1000;
	public static void fileToStream(File a_file,OutputStream output) throws IOException {
		FileInputStream l_in = new FileInputStream(a_file);
		int ch = 0;
		
		byte[] l_ba = new byte[chunkSize];
		while ((ch = l_in.read(l_ba)) >= 0) {
			output.write(l_ba, 0, ch);
			l_ba = new byte[chunkSize];
		}
		l_in.close();
	}

	public static void mergeFiles(File one, File two) throws IOException {
		FileInputStream l_in = new FileInputStream(two);
		FileOutputStream l_writer = new FileOutputStream(one, true);
		int ch = 0;
		byte[] l_ba = new byte[200 * 1000];
		while ((ch = l_in.read(l_ba)) >= 0) {
			l_writer.write(l_ba, 0, ch);
			l_ba = new byte[200 * 1000];
		}
		l_in.close();
		l_writer.close();
	}

	public static File writeStringToFile(String a_data) throws IOException {
		File l_newFile = createTempFile("FileUtil", "tmp");
		FileWriter l_writer = new FileWriter(l_newFile);
		l_writer.write(a_data);
		l_writer.close();
		return l_newFile;
	}

	public static File writeStringToFile(String a_fileName, String a_data) throws IOException {
		File l_newFile = new File(a_fileName);
		FileWriter l_writer = new FileWriter(l_newFile);
		l_writer.write(a_data);
		l_writer.close();
		return l_newFile;
	}

	public static File writeLineToFile(String a_fileName, String a_line) throws IOException {
		File l_newFile = new File(a_fileName);
		FileWriter l_writer = new FileWriter(l_newFile, true);
		l_writer.write(a_line);
		l_writer.close();
		return l_newFile;
	}

	public static File appendBytesToFile(File a_file, byte[] data) throws IOException {
		FileOutputStream l_writer = new FileOutputStream(a_file, true);
		l_writer.write(data);
		l_writer.close();
		return a_file;
	}

	public static File writeBytesToFile(byte[] a_data) throws IOException {
		File l_newFile = createTempFile("FileUtil", "tmp");
		FileOutputStream l_writer = new FileOutputStream(l_newFile);
		l_writer.write(a_data);
		l_writer.close();
		return l_newFile;
	}

	public static File writeBytesToFile(String a_fileName, byte[] a_data) throws IOException {
		File l_newFile = new File(a_fileName);
		return writeBytesToFile(l_newFile, a_data);
	}

	public static File writeBytesToFile(File a_file, byte[] a_data) throws IOException {
		FileOutputStream l_writer = new FileOutputStream(a_file);
		l_writer.write(a_data);
		l_writer.close();
		return a_file;
	}

	public static void copyFile(File src, File trg) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(trg);

		byte[] buf = new byte[MAX_ZIP_BUFFER];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	public static String getTempDirectoryPath() throws IOException {
		File l_temp = createTempFile("scratch", "dir");
		delete(l_temp);
		l_temp.mkdir();
		return l_temp.getAbsolutePath();
	}

	public static boolean checkDir(String a_dirName, boolean a_create, String a_message) {
		boolean l_answer = true;
		File l_dir = new File(a_dirName);
		if (!l_dir.exists()) {
			if (a_create) {
				l_dir.mkdir();
				l_answer = true;
				a_message = "directory {" + a_dirName + "} was created";
			} else {
				l_answer = false;
				a_message = "directory {" + a_dirName + "} does not exist";
			}
		} else {
			if (!l_dir.isDirectory()) {
				l_answer = false;
				a_message = "file {" + a_dirName + "} exists but is not a directory";
			}
		}
		return l_answer;
	}

	public static int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	public static long copyLarge(InputStream input, OutputStream output) throws IOException {
		byte[] l_buffer = new byte[MAX_ZIP_BUFFER];
		long l_count = 0;
		int l_n = -1;
		while (-1 != (l_n = input.read(l_buffer))) {
			output.write(l_buffer, 0, l_n);
			l_count += l_n;
		}
		return l_count;
	}

	public static long getLineCount(File a_file) throws FileNotFoundException, IOException {

		LineNumberReader l_lineCounter = new LineNumberReader(new FileReader(a_file));
		l_lineCounter.skip(Long.MAX_VALUE);
		long l_answer = l_lineCounter.getLineNumber();
		l_lineCounter.close();
		return l_answer;
	}

	public static Object[] fileToLines(File a_file) throws IOException {
		ArrayList<String> l_array = new ArrayList<String>();
		long l_numRows = getLineCount(a_file);
		LineNumberReader l_lineReader = new LineNumberReader(new FileReader(a_file));
		for (long index = 0; index < l_numRows; index++) {
			String l_line = l_lineReader.readLine();
			l_array.add(l_line);
		}
		l_lineReader.close();

		return l_array.toArray();
	}

	public static String getFirstRow(File a_file) throws FileNotFoundException, IOException {
		LineNumberReader l_lineReader = new LineNumberReader(new FileReader(a_file));
		String l_answer = l_lineReader.readLine();
		l_lineReader.close();
		return l_answer;
	}

	public static File substr(File a_sourceFile, int startline, int startcol, int endline, int endcol)
			throws IOException {

		File l_answer = createTempFile("scratch", "temp");
		FileOutputStream l_writer = new FileOutputStream(l_answer);

		LineNumberReader l_lineReader = new LineNumberReader(new FileReader(a_sourceFile));

		int index = 1;
		String l_line = l_lineReader.readLine();
		while (l_line != null) {

			if (index == startline && index < endline)
				l_writer.write(l_line.substring(startcol).getBytes());

			if (index == endline) {
				l_writer.write(l_line.substring(index == startline ? startcol : 0, endcol).getBytes());
				break;
			}

			if (index > startline && index < endline) {
				l_writer.write(l_line.getBytes());
			}

			l_line = l_lineReader.readLine();
			index++;
		}
		return l_answer;
	}

	public static File contentBetween(String start, String end, File a_sourceFile) throws IOException {

		File l_answer = createTempFile("scratch", "temp");
		FileOutputStream l_writer = new FileOutputStream(l_answer);
		LineNumberReader l_lineReader = new LineNumberReader(new FileReader(a_sourceFile));
		boolean startFound = false;
		int index = 1;
		String l_line = l_lineReader.readLine();
		while (l_line != null) {

			int ypos = l_line.indexOf(start);
			int eypos = l_line.indexOf(end);
			if (ypos >= 0 && startFound == false && eypos >= 0) {
				String l_partial = l_line.substring(ypos + start.length(), eypos);
				l_writer.write(l_partial.getBytes());
				break;
			} else {
				if (ypos >= 0 && startFound == false) {
					String l_partial = l_line.substring(ypos + start.length());
					l_writer.write(l_partial.getBytes());
					startFound = true;
				} else if (eypos >= 0) {
					String l_partial = l_line.substring(0, eypos);
					l_writer.write(l_partial.getBytes());
					break;
				} else if (startFound) {
					l_writer.write(l_line.getBytes());
				}
			}

			l_line = l_lineReader.readLine();
			index++;
		}

		return l_answer;
	}

	public static String getLastRow(File a_file) throws FileNotFoundException, IOException {
		long l_numRows = getLineCount(a_file);
		LineNumberReader l_lineReader = new LineNumberReader(new FileReader(a_file));
		for (long index = 0; index < (l_numRows - 1); index++) {

			l_lineReader.readLine();
		}

		String l_answer = l_lineReader.readLine();
		l_lineReader.close();
		return l_answer;
	}

	public static boolean delete(File a_file) {
		if (a_file == null)
			return true;
		if (!a_file.exists())
			return true;
		if (a_file.isDirectory()) {
			File[] l_ffs = a_file.listFiles();
			for (File ff : l_ffs) {
				FileUtil.delete(ff);
			}

			a_file.delete();
		} else
			a_file.delete();
		return true;
	}

	public static String getStringFromInputStream(InputStream is) throws IOException {
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {

			byte[] buffer = new byte[MAX_ZIP_BUFFER];
			int len = is.read(buffer);
			while (len != -1) {				
				os.write(buffer, 0, len);
				len = is.read(buffer);
			}
			return os.toString();
		}
	}

	public static byte[] getFileBytes(String file) throws IOException {
		return Files.readAllBytes(Paths.get(file));
	}

	public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[MAX_ZIP_BUFFER];
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}

	public static File removeNonPrintables(File inFile) throws IOException {
		File outFile = FileUtil.createTempFile("clean", "bin");
		OutputStream l_outputStream = new FileOutputStream(outFile);
		byte[] buffer = new byte[MAX_ZIP_BUFFER];
		FileInputStream fis = new FileInputStream(inFile);
		int len;
		while ((len = fis.read(buffer)) > 0) {

			if (len == MAX_ZIP_BUFFER) {
				String ss = new String(buffer, "UTF-8");
				ss = ss.replaceAll("\u0000", "");
				ss = ss.replaceAll("[\\p{C}]", " ");
				l_outputStream.write(ss.getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] temp = new byte[len];
				for (int ii = 0; ii < len; ii++) {
					temp[ii] = buffer[ii];
				}
				String ss = new String(temp, "UTF-8");
				ss = ss.replaceAll("\u0000", "");
				ss = ss.replaceAll("[\\p{C}]", " ");
				l_outputStream.write(ss.getBytes(StandardCharsets.UTF_8));
			}
		}
		l_outputStream.close();

		FileUtil.copyFile(outFile, inFile);

		FileUtil.delete(outFile);

		return inFile;
	}

	public static File zipDirectory(File directory) throws IOException {
		File zipFile = FileUtil.createTempFile("util", ".zip");
		return zipDirectory(directory, zipFile.getAbsolutePath());
	}

	public static File zipDirectory(File directory, String zipName) throws IOException {
		File zipFile = new File(zipName);
		ZipOutputStream l_zipStream = new ZipOutputStream(new FileOutputStream(zipFile));

		File[] files = directory.listFiles();
		for (File ff : files) {
			if (ff.getAbsolutePath().equalsIgnoreCase(zipName) == false) {
				ZipEntry l_zipEntry = new ZipEntry(ff.getName());
				l_zipStream.putNextEntry(l_zipEntry);
				byte[] contents = FileUtil.fileToBytes(ff);
				l_zipStream.write(contents, 0, contents.length);
				l_zipStream.closeEntry();
			}
		}

		l_zipStream.close();

		return zipFile;
	}

	public static File zipFile(File file, String zipName) throws IOException {
		File zipFile = new File(zipName);
		ZipOutputStream l_zipStream = new ZipOutputStream(new FileOutputStream(zipFile));

		if (file.getAbsolutePath().equalsIgnoreCase(zipName) == false) {
			ZipEntry l_zipEntry = new ZipEntry(file.getName());
			l_zipStream.putNextEntry(l_zipEntry);
			byte[] buffer = new byte[MAX_ZIP_BUFFER];
			FileInputStream fis = new FileInputStream(file);
			int len;
			while ((len = fis.read(buffer)) > 0) {
				l_zipStream.write(buffer, 0, len);
			}

			l_zipStream.closeEntry();
		}
		l_zipStream.close();

		return zipFile;
	}

	public static ArrayList<File> unZipFile(File file) throws IOException {
		ArrayList<File> output = new ArrayList<File>();
		ZipInputStream l_zipStream = new ZipInputStream(new FileInputStream(file));

		ZipEntry zipEntry = l_zipStream.getNextEntry();

		byte[] buffer = new byte[MAX_ZIP_BUFFER];
		while (zipEntry != null) {
			if (zipEntry.isDirectory()) {
				File newFile = entryTarget(file, zipEntry);

				FileUtil.delete(newFile);
				newFile.mkdir();
				zipEntry = l_zipStream.getNextEntry();
			} else {
				// proceed for files
				File newFile = entryTarget(file, zipEntry);
				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = l_zipStream.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				zipEntry = l_zipStream.getNextEntry();

				output.add(newFile);
			}
		}
		l_zipStream.closeEntry();
		l_zipStream.close();

		return output;
	}

	private static File entryTarget(File a_zip, ZipEntry a_entry) throws IOException {
		String l_parent = a_zip.getParent();
		File l_target = new File(l_parent + File.separator + a_entry.getName());
		String l_base = new File(String.valueOf(l_parent)).getCanonicalPath();
		if (!l_base.endsWith(File.separator))
			l_base += File.separator;
		if (!l_target.getCanonicalPath().startsWith(l_base))
			throw new IOException("Zip entry is outside of the target directory: " + a_entry.getName());
		return l_target;
	}

	public static void main(String[] args) {

		try {
			String l_file = "/Users/jdoe/Downloads/RAWFILE2.dat";

			File l_answer = FileUtil.contentBetween("<ns2:reportBytes>", "</ns2:reportBytes>", new File(l_file));

			System.out.println("[" + new String(FileUtil.fileToBytes(l_answer)) + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
