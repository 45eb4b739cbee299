/*
 * Reads a SQL loader control file line by line, uppercased, and builds a table for each INTO TABLE
 * clause, with columns taken from the parenthesised field list. parse keeps the most recently
 * created table in a field so that field entries attach to it, and it hands each entry to
 * SqlLoaderColumn.makeColumn. readLine supplies the lines and marks end of input with the sentinel
 * text -1 STOP.
 */
package com.fenvenex.utilities.parser.sqlloader;

import com.fenvenex.utilities.StringUtil;
import com.fenvenex.utilities.parser.table.absParserEngine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

public class SqlLoaderParserEngine extends absParserEngine {
    /**
     * Table that field entries are added to; it stays null until an INTO TABLE line, and entries
     * seen before that are dropped.
     */
    SqlLoaderTable table = null;

    public SqlLoaderParserEngine(int parseType) {
        super(parseType);
    }

    @Override
    public void parse(InputStream input) {
        String line = null;
        try {
            line = readLine(input);
            line = line.trim().toUpperCase();
            while (!line.equalsIgnoreCase("-1 STOP")) {
                if (StringUtil.isValid(line)) {
                    // Comment lines and header directives are recognised only so that they can be
                    // ignored.
                    if (line.startsWith("--")) {
                    } else if (line.startsWith("LOAD DATA")) {
                    } else if (line.startsWith("INFILE")) {
                    } else if (line.startsWith("BADFILE")) {
                    } else if (line.startsWith("DISCARDFILE")) {
                    } else if (line.startsWith("APPEND")) {
                    } else if (line.startsWith("INTO TABLE")) {
                        // Example: INTO TABLE EMP gives EMP, which is stored under that uppercase
                        // name in the inherited tables collection and becomes the current table.
                        String tableName = line.substring("INTO TABLE".length()).trim();
                        table = new SqlLoaderTable(tableName.toUpperCase(Locale.ROOT), true);
                        tables.put(tableName.toUpperCase(Locale.ROOT), table);
                    } else if (line.startsWith("APPEND")) {
                    } else if (line.startsWith("TRAILING NULLCOLS")) {
                    } else if (line.startsWith("FIELDS TERMINATED")) {
                    } else if (line.startsWith("OPTIONALLY ENCLOSED")) {
                    } else if (line.startsWith("(")) {
                        // From here, every remaining line up to end of input is joined with no
                        // separator into one field list. The last character, taken as the closing
                        // parenthesis, is then cut, so (A CHAR, B NUMBER) becomes A CHAR, B
                        // NUMBER.
                        String fieldList = line.substring(1);
                        line = readLine(input);
                        line = line.trim().toUpperCase();

                        while (!line.equalsIgnoreCase("-1 STOP")) {
                            fieldList += line;
                            line = readLine(input);
                            line = line.trim().toUpperCase();
                        }

                        fieldList = fieldList.substring(0, fieldList.length() - 1);

                        ArrayList<String> fields = StringUtil.split(fieldList, ',', false, false, true);

                        for (String ss : fields) {
                            ArrayList<String> parts = StringUtil.splitWhitespace(ss.trim(), true, false, true);
                            SqlLoaderColumn col = SqlLoaderColumn.makeColumn(parts);
                            // Prints each parsed column to standard output, including null
                            // results, before any adding.
                            System.out.println(col);
                            if (table != null && col != null) {
                                table.addColumn(col);
                            }
                        }
                    }
                }

                line = readLine(input);
                line = line.trim().toUpperCase();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads bytes up to a newline or end of input, dropping form feeds and decoding each byte on
     * its own as US-ASCII; a trailing carriage return is kept here and trimmed by the caller. The
     * sentinel comes back only when input is exhausted and nothing valid was read, so a last line
     * without a newline is still returned first. A line that itself reads -1 STOP, in any case,
     * also ends parsing.
     */
    private String readLine(InputStream input) throws IOException {
        String answer = "";
        int cc = input.read();
        while (cc >= 0 && cc != '\n') {
            if (cc != '\f') {
                byte ns[] = new byte[1];
                ns[0] = (byte) cc;
                answer += new String(ns, StandardCharsets.US_ASCII);
            }
            cc = input.read();
        }
        if (cc == -1 && !StringUtil.isValid(answer)) {
            return "-1 STOP";
        }
        return answer;
    }
}
