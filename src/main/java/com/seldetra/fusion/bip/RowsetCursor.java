package com.seldetra.fusion.bip;

import com.seldetra.core.err.FdbcError;
import com.seldetra.fusion.RowCursor;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The rows of the query report's output, read as it arrives: {@code <ROWSET><ROW><COL>v</COL>...
 * </ROW>...</ROWSET>}, upper-case tags, a null column left out of its row. The columns are the
 * tags met in the first rows (how many is given); other children of the rowset, such as
 * {@code <THEQUERY>}, are skipped. A row of only ERROR_CODE and ERROR_MESSAGE is the data model's
 * report of a failed statement, and is raised as an SQLException with the database's message.
 */
public final class RowsetCursor implements RowCursor {

    /** One per thread, as in XmlScan: the buckets of a CHUNK query are read in parallel. */
    private static final ThreadLocal<XMLInputFactory> FACTORY = ThreadLocal.withInitial(() -> {
        XMLInputFactory f = XMLInputFactory.newFactory();
        // No DTD is processed and no external entity is fetched while the report output is read.
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        f.setProperty(XMLInputFactory.IS_COALESCING, true);
        return f;
    });

    private final Tail in;
    private final XMLStreamReader xml;
    private final List<String> columns = new ArrayList<>();
    /** Rows read to learn the columns and not yet handed out. */
    private final Deque<Map<String, String>> ahead = new ArrayDeque<>();
    private Map<String, String> row;
    private long rowNumber;
    private long rowsRead;
    private boolean inRowset;

    public RowsetCursor(InputStream data, int metadataRows) throws SQLException {
        in = new Tail(new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8)));
        try {
            // No output at all is an empty result, not bad XML.
            xml = in.isEmpty() ? null : FACTORY.get().createXMLStreamReader(in);
            // Only these first rows name the columns. A column that first has a value in a later
            // row is not in columns(), and value() cannot reach it. The rows read here wait in
            // ahead, so next() still hands them out first.
            for (int i = 0; i < metadataRows; i++) {
                Map<String, String> r = readRow();
                if (r == null) {
                    break;
                }
                ahead.add(r);
                for (String column : r.keySet()) {
                    if (!columns.contains(column)) {
                        columns.add(column);
                    }
                }
            }
        } catch (XMLStreamException | IOException e) {
            // The cursor is never returned to the caller, so it is closed here before the error
            // goes up.
            close();
            throw unreadable(e);
        } catch (SQLException e) {
            close();
            throw e;
        }
    }

    @Override
    public List<String> columns() {
        return columns;
    }

    @Override
    public boolean next() throws SQLException {
        try {
            row = ahead.isEmpty() ? readRow() : ahead.poll();
        } catch (XMLStreamException e) {
            throw unreadable(e);
        }
        if (row == null) {
            return false;
        }
        rowNumber++;
        return true;
    }

    @Override
    public String value(int column) {
        // Columns are numbered from 1. Out of range, before the first row, after the end, or a
        // column left out of this row all give null.
        return row == null || column < 1 || column > columns.size() ? null : row.get(columns.get(column - 1));
    }

    @Override
    public String value(String column) {
        for (int i = 0; i < columns.size(); i++) {
            // Names are matched ignoring case, and the first match wins.
            if (columns.get(i).equalsIgnoreCase(column)) {
                return value(i + 1);
            }
        }
        return null;
    }

    @Override
    public long rowNumber() {
        return rowNumber;
    }

    @Override
    public void close() {
        row = null;
        ahead.clear();
        try {
            if (xml != null) {
                xml.close();
            }
            in.close();
        } catch (XMLStreamException | IOException ignored) {
            // Nothing more is read from it either way.
        }
    }

    /** The next ROW's columns by tag, or null at the end of the rowset. */
    private Map<String, String> readRow() throws XMLStreamException, SQLException {
        while (xml != null && xml.hasNext()) {
            if (xml.next() != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            if (!inRowset) {
                // The first element is taken as the rowset, whatever its name.
                inRowset = true;          // the ROWSET element itself
            } else if (!"ROW".equals(xml.getLocalName())) {
                skip();
            } else {
                Map<String, String> r = new LinkedHashMap<>();
                // Each child must hold only text, because getElementText throws on a nested
                // element.
                while (xml.nextTag() == XMLStreamConstants.START_ELEMENT) {
                    r.put(xml.getLocalName(), xml.getElementText());
                }
                rowsRead++;
                // The row must have exactly these two columns. A row that has them and others as
                // well is data.
                if (r.size() == 2 && r.containsKey("ERROR_CODE") && r.containsKey("ERROR_MESSAGE")) {
                    // Rows before this one may already have been handed out.
                    throw failed(r);
                }
                return r;
            }
        }
        return null;
    }

    /** Passes over the element just started, children and all. */
    private void skip() throws XMLStreamException {
        for (int depth = 1; depth > 0; ) {
            int event = xml.next();
            // Depth starts at 1 for the element just started, so the loop ends on that element's
            // own end tag.
            depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
        }
    }

    /** The statement's failure as the data model reported it: SQLCODE and SQLERRM. */
    private static SQLException failed(Map<String, String> r) {
        int code;
        try {
            // The sign is dropped, so "-942" gives 942. An unreadable code gives 0.
            code = Math.abs(Integer.parseInt(r.get("ERROR_CODE").trim()));
        } catch (NumberFormatException e) {
            code = 0;
        }
        return new SQLException(r.get("ERROR_MESSAGE"), BipBackend.SQLSTATE_SYNTAX, code);
    }

    /**
     * Output that stopped before its end (the stream failed, or ended without closing the rowset)
     * is truncated; anything else that does not parse is not XML.
     */
    private SQLException unreadable(Exception e) {
        String why = String.valueOf(e.getMessage()).trim();
        // Only the last 32 characters are kept in the tail, so "</ROWSET>" is looked for only
        // there.
        if (in.failure != null || e instanceof IOException || in.ended && !in.tail.toString().contains("</ROWSET>")) {
            return FdbcError.OUTPUT_TRUNCATED.sqlCaused(e, rowsRead, in.failure != null ? in.failure.getMessage() : why);
        }
        return FdbcError.OUTPUT_NOT_XML.sqlCaused(e, why);
    }

    /** The reader under the parser: notes the end of the input, a failure, and the last characters read. */
    private static final class Tail extends FilterReader {
        private final StringBuilder tail = new StringBuilder();
        private boolean ended;
        private IOException failure;

        Tail(BufferedReader in) {
            super(in);
        }

        boolean isEmpty() throws IOException {
            // This reads the BufferedReader directly, so the peeked character is not added to the
            // tail and does not set ended. The reset puts it back for the parser.
            in.mark(1);
            boolean empty = in.read() < 0;
            in.reset();
            return empty;
        }

        @Override
        public int read(char[] buffer, int offset, int length) throws IOException {
            int n;
            try {
                n = in.read(buffer, offset, length);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
            if (n < 0) {
                ended = true;
            } else {
                tail.append(buffer, offset, n);
                // Only the last 32 characters are kept. With 50 held after the append, the first
                // 18 are deleted.
                tail.delete(0, Math.max(0, tail.length() - 32));
            }
            return n;
        }

        @Override
        public int read() throws IOException {
            char[] one = new char[1];
            return read(one, 0, 1) < 0 ? -1 : one[0];
        }
    }
}
