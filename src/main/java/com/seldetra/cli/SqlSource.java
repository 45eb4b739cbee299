package com.seldetra.cli;

import com.seldetra.core.sql.Statements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

/**
 * The SQL of {@code --sql-file}: read from a file, or from standard input for {@code -}, and cut
 * down to the one statement {@code query} runs.
 */
final class SqlSource {

    private SqlSource() {
    }

    /**
     * The text of the file. A byte order mark decides the encoding (and is dropped); without one,
     * {@code --encoding} does, else UTF-8. Text that is not valid in that encoding is refused
     * rather than read with replacement characters.
     *
     * @throws Args.UsageException naming the file, when it cannot be read or decoded
     */
    static String read(String pathOrDash, String encoding) throws Args.UsageException {
        boolean stdin = "-".equals(pathOrDash);
        String name = stdin ? "standard input" : "[" + pathOrDash + "]";
        byte[] bytes;
        try {
            // Path.of can throw InvalidPathException, a RuntimeException, which the second catch
            // reports.
            bytes = stdin ? System.in.readAllBytes() : Files.readAllBytes(Path.of(pathOrDash));
        } catch (NoSuchFileException e) {
            throw new Args.UsageException("There is no SQL file " + name + ".");
        } catch (IOException | RuntimeException e) {
            throw new Args.UsageException("Could not read the SQL in " + name + ": " + e);
        }
        Charset charset;
        int skip = 0;
        // A byte order mark outranks --encoding: EF BB BF is UTF-8, FF FE is UTF-16LE, FE FF is
        // UTF-16BE.
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            charset = StandardCharsets.UTF_8;
            skip = 3;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            charset = StandardCharsets.UTF_16LE;
            skip = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            charset = StandardCharsets.UTF_16BE;
            skip = 2;
        } else {
            try {
                // The unknown- and illegal-name exceptions of Charset.forName both extend
                // IllegalArgumentException.
                charset = encoding == null || encoding.isBlank()
                        ? StandardCharsets.UTF_8 : Charset.forName(encoding.trim());
            } catch (IllegalArgumentException e) {
                throw new Args.UsageException("--encoding [" + encoding + "] is not a character set"
                        + " this Java knows, e.g. UTF-8 or windows-1252.");
            }
        }
        try {
            // A fresh decoder reports malformed and unmappable input instead of replacing it,
            // which gives the refusal described above. The offset drops the byte order mark.
            return charset.newDecoder()
                    .decode(ByteBuffer.wrap(bytes, skip, bytes.length - skip)).toString();
        } catch (CharacterCodingException e) {
            throw new Args.UsageException("The SQL in " + name + " is not " + charset.name()
                    + " text. Give its encoding with --encoding, e.g. --encoding windows-1252.");
        }
    }

    /**
     * The one statement in the text, without its {@code ;}; "" when there is none.
     *
     * @throws TooManyStatements when there is more than one
     */
    static String single(String sql) throws TooManyStatements {
        List<Statements.Span> all = Statements.all(sql);
        // A file with several statements is refused, not cut down to the first one.
        if (all.size() > 1) {
            throw new TooManyStatements(all.size());
        }
        // Text with no statement gives "", not an exception.
        return all.isEmpty() ? "" : all.get(0).sql;
    }

    /** More than one statement where {@code query} runs one; message ready to print. */
    static class TooManyStatements extends Exception {
        private static final long serialVersionUID = 1L;

        TooManyStatements(int count) {
            super("There are " + count + " statements here, and query runs one. Put each in a"
                    + " file of its own, or run them together in  querytool.");
        }
    }
}
