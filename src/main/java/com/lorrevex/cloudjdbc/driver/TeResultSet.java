package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The rows of a result file, {@code <ROWSET><ROW><COL>value</COL>...</ROW>...</ROWSET>}. A row leaves
 * out the columns whose value is null, so the columns are every tag met, in the order first met.
 */
public class TeResultSet extends TeStaticArrayResultSet {

	/**
	 * The inherited column and row lists start empty, and this constructor fills them.
	 */
	public TeResultSet(File resultFile) throws XMLException {
		super(new ArrayList<String>(), new ArrayList<String[]>());
		hackLog.write(this.getClass().getName() + " " + resultFile);
		Configuration rowset;
		try {
			// The whole file is read as UTF-8. A read failure becomes an XMLException, keeping its
			// message and cause.
			rowset = Configuration.load(new String(Files.readAllBytes(resultFile.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new XMLException(e.getMessage(), e);
		}
		// Rows are read in two passes, because the column count is known only after every row. For
		// example, rows {A,B} and {A,C} give the columns A,B,C and the rows [a,b,null] and
		// [a,null,c].
		ArrayList<Configuration[]> found = new ArrayList<Configuration[]>();
		for (Configuration row : rowset.getChildren("ROW")) {
			Configuration[] values = row.getChildren();
			for (Configuration value : values) {
				if (!columns.contains(value.getName())) {
					columns.add(value.getName());
				}
			}
			found.add(values);
		}
		for (Configuration[] values : found) {
			String[] row = new String[columns.size()];
			for (Configuration value : values) {
				// A column that is absent from this row stays null. If a tag repeats within a row,
				// the last value wins.
				row[columns.indexOf(value.getName())] = value.getValue();
			}
			rows.add(row);
		}
	}
}
