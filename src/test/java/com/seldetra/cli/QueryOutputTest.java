package com.seldetra.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QueryOutputTest {

    private static final String NL = System.lineSeparator();

    @Test
    void writesTheSameRowsInEachFormat() throws Exception {
        // TSV writes commas, tabs and quotes as they are and ends lines with the platform
        // separator. A null prints as the "-" given to RowFormat.of.
        assertEquals("ID\tNOTE" + NL + "1\ta,b \"c\"" + NL + "22\t-" + NL, written("tsv", true));
        // CSV always ends records with CRLF. It quotes a field holding a comma, tab or quote and
        // doubles the quotes inside it. Format names are accepted in either case.
        assertEquals("ID,NOTE\r\n1,\"a,b\t\"\"c\"\"\"\r\n22,-\r\n", written("CSV", true));
        // JSON always uses "\n", whatever the platform. Every value is a string, and a null is
        // written as null rather than as the placeholder.
        assertEquals("[\n{\"ID\":\"1\",\"NOTE\":\"a,b\\t\\\"c\\\"\"},\n{\"ID\":\"22\",\"NOTE\":null}\n]\n",
                written("json", true));
        // Each column is as wide as its widest cell plus two spaces: ID is 2 wide, so "1" is
        // padded to 4, and NOTE's dash line is 7 long, the length of its widest value.
        assertEquals("ID  NOTE" + NL + "--  -------" + NL + "1   a,b \"c\"" + NL + "22  -" + NL,
                written("table", true));
        // Without a header there is no title line and no dash line, but the widths stay the same.
        assertEquals("1   a,b \"c\"" + NL + "22  -" + NL, written("table", false));
        assertEquals("1\ta,b \"c\"" + NL + "22\t-" + NL, written("tsv", false));
        // An unknown format is a usage error, raised before anything is written.
        assertThrows(Args.UsageException.class,
                () -> RowFormat.of("xml", System.out, true, ""));
    }

    /** Two rows through RowFormat as Main streams them; fails if the stream gets closed. */
    private static String written(String format, boolean header) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush on, so every byte has reached the byte array when it is read.
        PrintStream out = new PrintStream(new FilterOutputStream(bytes) {
            @Override
            public void close() {
                throw new AssertionError("RowFormat closed its stream");
            }
        }, true, StandardCharsets.UTF_8);
        RowFormat rows = RowFormat.of(format, out, header, "-");
        rows.begin(List.of("ID", "NOTE"));
        rows.row(new String[] {"1", "a,b\t\"c\""});
        rows.row(new String[] {"22", null});
        rows.finish();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void readsOneStatementFromAFileOrStdin(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("q.sql");
        // A leading UTF-8 byte order mark must not end up in the statement. single() drops the
        // closing ';' and the comment after it, but not the ';' inside quotes.
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        Files.write(file, concat(bom, "select 'a;b' from dual; -- done\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("select 'a;b' from dual", SqlSource.single(SqlSource.read(file.toString(), "latin1")));

        // Latin-1 bytes read correctly under the encoding named. With no encoding given, the file
        // must be UTF-8, and the error names the file.
        Files.write(file, "select '\u00e9' from dual".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("select '\u00e9' from dual", SqlSource.read(file.toString(), "windows-1252"));
        assertTrue(assertThrows(Args.UsageException.class, () -> SqlSource.read(file.toString(), null))
                .getMessage().contains("[" + file + "] is not UTF-8"));

        InputStream stdin = System.in;
        try {
            // "-" reads standard input. The real stdin is put back in finally so later tests are
            // unaffected.
            System.setIn(new ByteArrayInputStream("select 1 from dual;".getBytes(StandardCharsets.UTF_8)));
            assertEquals("select 1 from dual", SqlSource.single(SqlSource.read("-", null)));
        } finally {
            System.setIn(stdin);
        }

        // With two statements, single() refuses rather than running only the first.
        Files.writeString(file, "select 1 from dual;\nselect 2 from dual;\n");
        SqlSource.TooManyStatements two = assertThrows(SqlSource.TooManyStatements.class,
                () -> SqlSource.single(SqlSource.read(file.toString(), null)));
        assertTrue(two.getMessage().startsWith("There are 2 statements here"));
        // A missing file is a usage error that names the file.
        assertTrue(assertThrows(Args.UsageException.class,
                () -> SqlSource.read(dir.resolve("none.sql").toString(), null))
                .getMessage().contains("none.sql"));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
