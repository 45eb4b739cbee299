package com.seldetra.fusion.chunk;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bucketing operator a query may carry, {@code /*CHUNK <order-by column> <rows per bucket>
 * [<workers>]*}{@code /}: the query is run once per bucket of that many rows, ranked by the
 * column, several buckets at a time.
 */
public final class ChunkHint {

    private static final String MARK = "/*CHUNK";
    /** A column, optionally qualified: {@code PERSON_ID}, {@code p.PERSON_ID}, {@code "Id"}. */
    private static final Pattern COLUMN = Pattern.compile("(?:[A-Za-z_][\\w$#]*|\"[^\"]+\")(?:\\.(?:[A-Za-z_][\\w$#]*|\"[^\"]+\"))?");
    private static final Pattern SELECT = Pattern.compile("\\bSELECT\\b", Pattern.CASE_INSENSITIVE);

    private final String baseSql;
    private final String column;
    private final long rows;
    private final int workers;

    private ChunkHint(String baseSql, String column, long rows, int workers) {
        this.baseSql = baseSql;
        this.column = column;
        this.rows = rows;
        this.workers = workers;
    }

    /** Whether the SQL carries the operator at all, well formed or not. */
    public static boolean isPresent(String sql) {
        return sql != null && sql.toUpperCase(Locale.ROOT).contains(MARK);
    }

    /**
     * The operator in this SQL, or null when it has none.
     *
     * @throws SQLException {@link FdbcError#CHUNK_MALFORMED} when it is there and cannot be read
     */
    public static ChunkHint parse(String sql) throws SQLException {
        if (!isPresent(sql)) {
            return null;
        }
        // Only the first marker is read. Any later one stays in the base SQL.
        int start = sql.toUpperCase(Locale.ROOT).indexOf(MARK);
        int end = sql.indexOf("*/", start);
        if (end < 0) {
            throw FdbcError.CHUNK_MALFORMED.sql("it is not closed with */");
        }
        String[] words = sql.substring(start + MARK.length(), end).trim().split("\\s+");
        if (words.length < 2 || words.length > 3) {
            throw FdbcError.CHUNK_MALFORMED.sql("it needs a column and a number of rows, and may add workers");
        }
        // The column is put into the bucket SQL as written, so only a name is accepted here.
        if (!COLUMN.matcher(words[0]).matches()) {
            throw FdbcError.CHUNK_MALFORMED.sql("[" + words[0] + "] is not a column name");
        }
        long rows = number(words[1], "rows per bucket");
        // Without a third word the workers come from fdbc.chunk.workers; either way at most 100.
        long workers = words.length == 3 ? number(words[2], "workers") : configuredWorkers();
        // The operator is replaced by a space so the words on either side stay apart.
        String base = (sql.substring(0, start) + " " + sql.substring(end + 2)).trim();
        if (!SELECT.matcher(base).find()) {
            throw FdbcError.CHUNK_MALFORMED.sql("only a SELECT can be split into buckets");
        }
        // The cast comes after the cap, so the count fits an int.
        return new ChunkHint(base, words[0], rows, (int) Math.min(workers, FdbcConstants.MAX_CHUNK_WORKERS));
    }

    /** The SQL without the operator. */
    public String baseSql() {
        return baseSql;
    }

    /** How many buckets run at once. */
    int workers() {
        return workers;
    }

    /**
     * The statement for one bucket (counted from 1): the query ranked by the column, cut into
     * buckets of the given rows, the bucket's number in the column BRIDGE_CHUNK.
     */
    String bucketSql(int bucket) {
        Matcher select = SELECT.matcher(baseSql);
        // This always finds a SELECT, because parse refused any base without one.
        select.find();
        // A statement terminator would not parse inside the subquery.
        String rest = baseSql.substring(select.end()).replaceAll(";\\s*$", "");
        // With 1000 rows a bucket, ranks 1-1000 fall in bucket 1 and ranks 1001-2000 in bucket 2.
        // Tied values share a rank, so ties stay in one bucket, and a bucket can then hold more
        // rows than given. The bucket column goes before the rest of the first SELECT's list.
        return "SELECT * FROM (SELECT CEIL((rank() OVER(order by " + column + ")) / " + rows + ") "
                + ChunkedCursor.BUCKET_COLUMN + ", " + rest + " ) WHERE " + ChunkedCursor.BUCKET_COLUMN + "=" + bucket;
    }

    private static long number(String word, String what) throws SQLException {
        try {
            long n = Long.parseLong(word);
            if (n > 0) {
                return n;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw FdbcError.CHUNK_MALFORMED.sql("the " + what + " [" + word + "] is not a whole number above 0");
    }

    private static long configuredWorkers() {
        try {
            // An unset, empty or non-numeric property, or one not above 0, gives the default.
            long n = Long.parseLong(System.getProperty(FdbcConstants.PROP_CHUNK_WORKERS, "").trim());
            return n > 0 ? n : FdbcConstants.DEFAULT_CHUNK_WORKERS;
        } catch (NumberFormatException e) {
            return FdbcConstants.DEFAULT_CHUNK_WORKERS;
        }
    }
}
