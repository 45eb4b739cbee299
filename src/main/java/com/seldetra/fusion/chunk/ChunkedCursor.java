package com.seldetra.fusion.chunk;

import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.fusion.CatalogCache;
import com.seldetra.fusion.RowCursor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The rows of a query carrying a {@link ChunkHint}: the query is run once per bucket, as many
 * buckets at a time as the hint allows, until a bucket comes back empty; the buckets' rows are
 * then read in bucket order, without the bucket column. One failed bucket fails the whole query.
 */
public final class ChunkedCursor implements RowCursor {

    private static final Logger LOG = FdbcLog.of(ChunkedCursor.class);

    /** The column the bucket statement numbers its buckets in. */
    static final String BUCKET_COLUMN = "BRIDGE_CHUNK";

    /** Runs one statement; the backend hands in its own. */
    @FunctionalInterface
    public interface Runner {
        RowCursor run(String sql) throws SQLException;
    }

    /** One bucket's rows, as its own cursor gave them. */
    private record Bucket(List<String> columns, List<String[]> rows) { }

    private final RowCursor rows;

    public ChunkedCursor(ChunkHint hint, Runner runner) throws SQLException {
        int workers = hint.workers();
        // The threads are daemons, so a pool left over does not keep the JVM running.
        ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
            Thread t = new Thread(r, "fdbc-chunk");
            t.setDaemon(true);
            return t;
        });
        List<Bucket> buckets = new ArrayList<>();
        try {
            // Buckets go out a wave of `workers` at a time; the first empty one ends the query,
            // and the buckets after it in its wave are empty too.
            boolean more = true;
            for (int first = 1; more; first += workers) {
                List<Future<Bucket>> wave = new ArrayList<>();
                // A whole wave is sent even past the last bucket. Those past it come back empty.
                for (int b = first; b < first + workers; b++) {
                    String sql = hint.bucketSql(b);
                    wave.add(pool.submit(() -> read(runner.run(sql))));
                }
                for (Future<Bucket> bucket : wave) {
                    // The futures are waited on in bucket order, so the buckets list stays in
                    // bucket order whichever finishes first. A failure in a bucket after an empty
                    // one in the same wave is never seen.
                    Bucket got = bucket.get();
                    if (got.rows().isEmpty()) {
                        more = false;
                        break;
                    }
                    buckets.add(got);
                }
            }
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // The query reports the bucket's own error and its message.
            throw FdbcError.BUCKET_FAILED.sqlCaused(cause, cause.getMessage());
        } catch (InterruptedException e) {
            // This restores the interrupt flag that the wait cleared.
            Thread.currentThread().interrupt();
            throw FdbcError.INTERRUPTED.sql();
        } finally {
            // This runs on success too. It interrupts any bucket still running once the result is
            // known or a bucket has failed.
            pool.shutdownNow();
        }
        LOG.log(Level.FINE, "bucketed query: {0} bucket(s)", buckets.size());
        rows = merged(buckets);
    }

    /** All of one bucket's rows, its cursor closed. */
    private static Bucket read(RowCursor cursor) throws SQLException {
        // The bucket's cursor is closed even when a row fails to read.
        try (RowCursor from = cursor) {
            List<String> columns = from.columns();
            List<String[]> rows = new ArrayList<>();
            while (from.next()) {
                // Each row gets one cell per column this bucket's cursor named.
                String[] cells = new String[columns.size()];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = from.value(i + 1);
                }
                rows.add(cells);
            }
            return new Bucket(columns, rows);
        }
    }

    /**
     * The buckets' rows under one list of columns. A bucket names only the columns that have a
     * value in it, so the columns are every bucket's, in the order first seen, the bucket column left out.
     */
    private static RowCursor merged(List<Bucket> buckets) {
        List<String> columns = new ArrayList<>();
        for (Bucket bucket : buckets) {
            for (String column : bucket.columns()) {
                // The bucket column is dropped ignoring case. Other names must match exactly to be
                // merged.
                if (!column.equalsIgnoreCase(BUCKET_COLUMN) && !columns.contains(column)) {
                    columns.add(column);
                }
            }
        }
        List<String[]> rows = new ArrayList<>();
        for (Bucket bucket : buckets) {
            int[] at = new int[columns.size()];
            for (int i = 0; i < at.length; i++) {
                // The index is -1 when this bucket never named the column, and its rows get null
                // there.
                at[i] = bucket.columns().indexOf(columns.get(i));
            }
            for (String[] cells : bucket.rows()) {
                String[] row = new String[at.length];
                for (int i = 0; i < at.length; i++) {
                    row[i] = at[i] < 0 ? null : cells[at[i]];
                }
                rows.add(row);
            }
        }
        // Every row of every bucket is held in memory before the first one is read.
        return new CatalogCache.CachedCursor(columns, rows);
    }

    @Override public List<String> columns() throws SQLException { return rows.columns(); }
    @Override public boolean next() throws SQLException { return rows.next(); }
    @Override public String value(int column) throws SQLException { return rows.value(column); }
    @Override public String value(String column) throws SQLException { return rows.value(column); }
    @Override public long rowNumber() { return rows.rowNumber(); }
    @Override public void close() throws SQLException { rows.close(); }
}
