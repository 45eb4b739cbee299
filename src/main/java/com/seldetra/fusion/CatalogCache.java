package com.seldetra.fusion;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Keeps one pod's catalogue on this machine so a connection does not have to ask Fusion
 * again.
 *
 * <h2>Lifetime</h2>
 * <p>Counted from when the file was <em>written</em>, not from when it last answered. Once it
 * is older than the lifetime the snapshot is treated as absent again and the connection asks
 * the pod. 7 days by default; set it with {@value #PROP_DAYS}. Setting {@value #PROP_DISABLED}
 * to {@code true} turns the cache off.</p>
 *
 * <h2>Refreshing</h2>
 * <p>Drop the copies kept (see {@link #clear}) so the next connection reads the pod
 * afresh.</p>
 *
 * <h2>The file</h2>
 * <p>Plain text, one tab between cells and a tab escaped in any value, so a file reads
 * without a decoder. The first line is a header the reader checks before it believes
 * anything: a file this build did not write is not used.</p>
 */
public final class CatalogCache {

    private static final Logger LOG = FdbcLog.of(CatalogCache.class);

    /** Say no here. Accepted when {@code true}. */
    public static final String PROP_DISABLED = "fdbc.catalog.cache.disabled";
    /** Days a snapshot is valid for since it was taken. */
    public static final String PROP_DAYS = "fdbc.catalog.cache.days";
    /** Where the files live, when set and not blank. */
    public static final String PROP_DIR = "fdbc.catalog.cache.dir";

    private static final int DEFAULT_DAYS = 7;
    private static final String HEADER = "fdbc-catalog-1";

    private CatalogCache() {
    }

    /**
     * The snapshot kept for this pod, or {@code null} when there is none, it has aged
     * out, it cannot be read, or the cache is off.
     *
     */
    public static RowCursor read(String host, String user) {
        // No host or no user means no file name to look under, so nothing is read; the same test
        // guards the write in keep.
        if (disabled() || Strings.isEmpty(host) || Strings.isEmpty(user)) {
            return null;
        }
        Path file = fileFor(host, user);
        try {
            if (!Files.exists(file)) {
                return null;
            }
            Instant written = Files.getLastModifiedTime(file).toInstant();
            // Age is taken from the file's modification time, so with the default of 7 days a file
            // written eight days ago is ignored even if it was read yesterday.
            if (written.isBefore(Instant.now().minus(Duration.ofDays(days())))) {
                LOG.log(Level.FINE, "catalog cache for {0} is older than {1} days", new Object[]{host, days()});
                return null;
            }
            return load(file, host);
        } catch (Exception e) {
            // A snapshot we cannot read is a snapshot we do not have. Say so and ask.
            LOG.log(Level.FINE, "catalog cache unreadable; asking the pod", e);
            return null;
        }
    }

    /** The rows of a snapshot file, or {@code null} when this build did not write it. */
    private static RowCursor load(Path file, String host) throws Exception {
        try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A file with another first line, or an empty file where readLine gives null, is
            // treated as not written by this build and ignored.
            if (!HEADER.equals(in.readLine())) {
                return null;
            }
            // The user line is written for whoever opens the file; it is not read back.
            in.readLine();
            // The third line names the columns; a file that stops before it has no columns and is
            // ignored.
            List<String> columns = split(in.readLine());
            if (columns == null) {
                return null;
            }
            List<String[]> rows = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List<String> cells = split(line);
                // split returns null only at end of input, so every line read here becomes a row,
                // an empty line included as one empty cell.
                if (cells != null) {
                    rows.add(cells.toArray(new String[0]));
                }
            }
            LOG.log(Level.FINE, "catalog cache hit: {0} row(s) for {1}", new Object[]{rows.size(), host});
            return new CachedCursor(columns, rows);
        }
    }

    /**
     * Read it into memory, keep it on disk when the cache is on, and hand back a cursor over
     * the same rows. The cursor passed in is closed.
     */
    public static RowCursor keep(String host, String user, RowCursor cursor) throws SQLException {
        // Columns are taken before the loop so each row gets exactly that many cells, asked for by
        // 1-based position.
        List<String> columns = cursor.columns();
        List<String[]> rows = new ArrayList<>();
        // The incoming cursor is closed here even when reading a row throws; the SQLException then
        // reaches the caller and nothing is written.
        try (RowCursor from = cursor) {
            while (from.next()) {
                String[] cells = new String[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    cells[i] = from.value(i + 1);
                }
                rows.add(cells);
            }
        }
        // Rows are always gathered in memory first, so a disabled cache or an empty host or user
        // still returns the full result.
        if (!disabled() && !Strings.isEmpty(host) && !Strings.isEmpty(user)) {
            write(host, user, columns, rows);
        }
        // Hand the caller back exactly what it would have had: everything.
        return new CachedCursor(columns, rows);
    }

    /** It never clears what it has kept. Also the cursor over a bucketed query's rows. */
    public static final class CachedCursor implements RowCursor {
        private final List<String> columns;
        private final List<String[]> rows;
        /**
         * Starts before the first row, so the first next() moves to row 0.
         */
        private int at = -1;

        public CachedCursor(List<String> columns, List<String[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        @Override public List<String> columns() { return columns; }
        /**
         * at keeps rising on each call past the end; rowNumber then reports more than the row
         * count.
         */
        @Override public boolean next() { return ++at < rows.size(); }
        @Override public String value(int c) {
            String[] row = current();
            // Positions are 1-based; a position out of range, or a call before the first row or
            // after the last, gives null.
            return c < 1 || c > row.length ? null : row[c - 1];
        }
        @Override public String value(String name) {
            for (int i = 0; i < columns.size(); i++) {
                // Names match without regard to case, and the first matching column wins when two
                // share a name.
                if (columns.get(i).equalsIgnoreCase(name)) {
                    return value(i + 1);
                }
            }
            return null;
        }
        @Override public long rowNumber() { return Math.max(0, at + 1); }
        /**
         * Moving past the last row makes later next() calls false and value() null; the rows stay
         * in memory.
         */
        @Override public void close() { at = rows.size(); }
        private String[] current() {
            return at < 0 || at >= rows.size() ? new String[0] : rows.get(at);
        }
    }

    private static void write(String host, String user, List<String> columns, List<String[]> rows) {
        Path file = fileFor(host, user);
        Path temp = null;
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the same directory as the target so the move below stays
            // on one filesystem.
            temp = Files.createTempFile(file.getParent(), "catalog", ".tmp");
            try (BufferedWriter out = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                out.write(HEADER);
                out.newLine();
                // A newline in the user name would break the line layout, so it becomes a space
                // before escaping.
                out.write(escape(user.replace('\n', ' ')));
                out.newLine();
                out.write(join(columns.toArray(new String[0])));
                out.newLine();
                for (String[] row : rows) {
                    out.write(join(row));
                    out.newLine();
                }
            }
            // Permissions are narrowed before the move, so the file never appears under its final
            // name with wider access.
            restrict(temp);
            // Written aside first, then moved over the old copy.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            // Cleared only after a successful move, so finally deletes the temporary file just
            // when something went wrong.
            temp = null;
            LOG.log(Level.FINE, "catalog cached: {0} row(s) for {1}", new Object[]{rows.size(), host});
        } catch (Exception e) {
            // A cache that could not be written is a cache that was not.
            LOG.log(Level.FINE, "could not write the catalog cache", e);
        } finally {
            if (temp != null) {
                try { Files.deleteIfExists(temp); } catch (Exception ignored) {
                }
            }
        }
    }

    /** Throw away every snapshot on this machine. */
    public static void clear() {
        try (Stream<Path> files = Files.list(directory())) {
            // Only files ending in .catalog are removed; any other file in the directory is left.
            files.filter(p -> p.getFileName().toString().endsWith(".catalog"))
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (Exception ignored) {
                        }
                    });
        } catch (Exception e) {
            LOG.log(Level.FINE, "nothing to clear, or it could not be cleared", e);
        }
    }

    /**
     * Where the files live: {@link #PROP_DIR} when it is set and not blank, otherwise
     * {@code ~/.seldetra/catalog}.
     */
    static Path directory() {
        String override = System.getProperty(PROP_DIR);
        if (override != null && !override.isBlank()) {
            return Path.of(override.trim());
        }
        return Path.of(System.getProperty("user.home"), FdbcConstants.CONFIG_DIR, "catalog");
    }

    static Path fileFor(String host, String user) {
        // The user name is hashed, so the file name carries the host but not the user, for example
        // "db.example-" followed by 16 hex digits.
        return directory().resolve(safe(host) + "-" + hash(user) + ".catalog");
    }

    private static int days() {
        try {
            int d = Integer.parseInt(System.getProperty(PROP_DAYS, "").trim());
            // Zero, a negative number, a blank value or anything not an integer falls back to 7.
            return d > 0 ? d : DEFAULT_DAYS;
        } catch (Exception e) {
            return DEFAULT_DAYS;
        }
    }

    private static boolean disabled() {
        // Only the string "true", in any case, turns the cache off.
        return Boolean.getBoolean(PROP_DISABLED);
    }

    /** A hostname made safe to use in a filename. */
    private static String safe(String host) {
        // Every character outside lower-case letters, digits, dot, underscore and hyphen becomes a
        // hyphen, so "Pod_1:443" gives "pod_1-443".
        return host.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
    }

    private static String hash(String user) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(user.trim().getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder(16);
            // Only the first 8 bytes of the digest are kept: 16 hex characters.
            for (int i = 0; i < 8; i++) {
                s.append(String.format("%02x", d[i]));
            }
            return s.toString();
        } catch (Exception e) {
            return Integer.toHexString(user.trim().hashCode());
        }
    }

    /** Owner only where the filesystem can say so. */
    private static void restrict(Path file) {
        try {
            Files.setPosixFilePermissions(file,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } catch (Exception ignored) {
            // Filesystems without POSIX permissions are left as they are.
        }
    }

    /** The time a snapshot was written. */
    static FileTime writtenAt(String host, String user) throws Exception {
        return Files.getLastModifiedTime(fileFor(host, user));
    }

    private static String join(String[] cells) {
        StringBuilder s = new StringBuilder(cells.length * 16);
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) {
                s.append('\t');
            }
            // A null cell is written as the two characters backslash and 0; escape turns a real
            // backslash into two, so a stored value never reads back as null.
            s.append(cells[i] == null ? "\\0" : escape(cells[i]));
        }
        return s.toString();
    }

    private static List<String> split(String line) {
        if (line == null) {
            return null;
        }
        List<String> cells = new ArrayList<>();
        // The limit of -1 keeps trailing empty cells, so a row ending in tabs keeps its width.
        for (String cell : line.split("\t", -1)) {
            cells.add("\\0".equals(cell) ? null : unescape(cell));
        }
        return cells;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder s = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the end is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                char n = value.charAt(++i);
                switch (n) {
                    case 't': s.append('\t'); break;
                    case 'n': s.append('\n'); break;
                    case 'r': s.append('\r'); break;
                    case '\\': s.append('\\'); break;
                    // Any other escaped character stands for itself, so a backslash followed by 0
                    // inside a longer cell gives 0.
                    default: s.append(n); break;
                }
            } else {
                s.append(c);
            }
        }
        return s.toString();
    }
}
