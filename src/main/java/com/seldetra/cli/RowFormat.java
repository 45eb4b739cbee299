package com.seldetra.cli;

import com.seldetra.core.util.Json;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Writes a result in the {@code --format} asked for:
 * <ul>
 *   <li>{@code tsv} (the default): one line per row, a tab between cells; a tab or line break
 *       inside a value becomes a space, so each row stays one line;</li>
 *   <li>{@code csv}: RFC 4180, a cell quoted when it holds a comma, a quote or a line break,
 *       lines ended CRLF;</li>
 *   <li>{@code json}: an array with one object per row, the labels as keys, one row a line; a
 *       null is JSON null, the header choice does not apply;</li>
 *   <li>{@code table}: columns lined up under a dashed header, for reading; rows are held until
 *       {@link #finish} as the widths need all of them.</li>
 * </ul>
 * In the text formats a null is written as the {@code --null} text. The stream is never closed
 * here: it may be standard output.
 */
final class RowFormat {

    private final String kind;
    private final PrintStream out;
    private final boolean header;
    private final String nullText;
    private List<String> labels = List.of();
    /** A table's rows, held for {@link #finish}. */
    private final List<String[]> held = new ArrayList<>();
    /** Rows seen so far. */
    private long rows;

    private RowFormat(String kind, PrintStream out, boolean header, String nullText) {
        this.kind = kind;
        this.out = out;
        this.header = header;
        // A null --null text writes SQL NULL as empty text.
        this.nullText = nullText == null ? "" : nullText;
    }

    /** @throws Args.UsageException for a format other than tsv, csv, json and table */
    static RowFormat of(String format, PrintStream out, boolean header, String nullText)
            throws Args.UsageException {
        // A null format means tsv, and case and surrounding spaces are ignored, so " CSV " is csv.
        String kind = format == null ? "tsv" : format.trim().toLowerCase(Locale.ROOT);
        if (!List.of("tsv", "csv", "json", "table").contains(kind)) {
            throw new Args.UsageException("Unknown --format [" + format
                    + "]. Use tsv, csv, json or table.");
        }
        return new RowFormat(kind, out, header, nullText);
    }

    /** The column labels, before the first row. */
    void begin(List<String> labels) {
        // Copied, so later changes to the caller's list do not change the keys or headers.
        this.labels = new ArrayList<>(labels);
        if ("json".equals(kind)) {
            out.print('[');
        } else if (header && !"table".equals(kind)) {
            line(this.labels.toArray(new String[0]));
        }
    }

    /** One row; a null cell is SQL NULL. */
    void row(String[] cells) {
        rows++;
        switch (kind) {
            case "json" -> {
                // The first row opens with a line break and later rows with ",\n". Two rows print
                // as "[\n{..},\n{..}\n]\n".
                StringBuilder b = new StringBuilder(rows > 1 ? ",\n{" : "\n{");
                for (int i = 0; i < cells.length; i++) {
                    // A row must not have more cells than there are labels; labels.get throws
                    // otherwise.
                    b.append(i > 0 ? "," : "").append(Json.quote(labels.get(i))).append(':')
                            .append(Json.quote(cells[i]));
                }
                out.print(b.append('}'));
            }
            // Cloned, so the caller may reuse the array for the next row.
            case "table" -> held.add(cells.clone());
            default -> line(cells);
        }
    }

    /** Ends the result: closes the JSON array, or writes the table. */
    void finish() {
        if ("json".equals(kind)) {
            // With no rows the output is "[]\n".
            out.print(rows > 0 ? "\n]\n" : "]\n");
        } else if ("table".equals(kind)) {
            table();
        }
        // Flushed because the stream is not closed here.
        out.flush();
    }

    private void line(String[] cells) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            String cell = cells[i] == null ? nullText : cells[i];
            if ("csv".equals(kind)) {
                // For example, a"b is written as "a""b", and a,b is written as "a,b".
                boolean quote = cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0
                        || cell.indexOf('\n') >= 0 || cell.indexOf('\r') >= 0;
                b.append(i > 0 ? "," : "")
                        .append(quote ? '"' + cell.replace("\"", "\"\"") + '"' : cell);
            } else {
                b.append(i > 0 ? "\t" : "").append(flat(cell));
            }
        }
        // CSV always ends lines with CRLF; the other formats use the platform's line separator.
        out.print(b.append("csv".equals(kind) ? "\r\n" : System.lineSeparator()));
    }

    private void table() {
        List<String[]> lines = new ArrayList<>();
        if (header) {
            lines.add(labels.toArray(new String[0]));
        }
        for (String[] cells : held) {
            String[] shown = new String[cells.length];
            for (int i = 0; i < cells.length; i++) {
                shown[i] = cells[i] == null ? nullText : flat(cells[i]);
            }
            lines.add(shown);
        }
        // Sized by the labels, so a row with more cells than labels throws here. Labels "id",
        // "name" and a row "1234", "x" give widths 4 and 4.
        int[] width = new int[labels.size()];
        for (String[] cells : lines) {
            for (int i = 0; i < cells.length; i++) {
                width[i] = Math.max(width[i], cells[i].length());
            }
        }
        if (header) {
            String[] rule = new String[width.length];
            for (int i = 0; i < width.length; i++) {
                rule[i] = "-".repeat(width[i]);
            }
            // Inserted after the widths are worked out and placed right under the header line;
            // each dash run is exactly its column's width.
            lines.add(1, rule);
        }
        for (String[] cells : lines) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < cells.length; i++) {
                // The last column is not padded, so no line ends in spaces.
                b.append(i > 0 ? "  " : "")
                        .append(cells[i]);
                if (i < cells.length - 1) {
                    b.append(" ".repeat(width[i] - cells[i].length()));
                }
            }
            out.println(b);
        }
    }

    /** The value on one line: tabs and line breaks become spaces. */
    private static String flat(String cell) {
        // "\r\n" is replaced first so it becomes one space, not two.
        return cell.replace("\r\n", " ").replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
