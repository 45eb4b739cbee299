package com.seldetra.history;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;
import com.seldetra.license.License;
import com.seldetra.license.LicenseManager;
import com.seldetra.license.LicenseStore;
import com.seldetra.license.MachineFingerprint;

import java.io.IOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the library in step with the activation service, in the background: the history entries
 * and saved-query versions not yet taken go up with the licence token ({@code /api/history},
 * {@code /api/library/sync}), what the service took is marked acked, and the versions other
 * machines of the subscription wrote come back ({@code /api/library/history}).
 *
 * <p>Only a licence that keeps saved queries has a library to sync; its pool is the pod it is
 * bound to, or {@code *} for one bound to none. A pass that fails is logged and tried again on
 * the next.</p>
 */
public final class QuerySync {

    private static final Logger LOG = FdbcLog.of(QuerySync.class);

    /** Minutes between the passes {@link #startBackground} runs. */
    static final int PERIOD_MINUTES = 15;

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread t = new Thread(task, "fdbc library sync");
        t.setDaemon(true);
        return t;
    });

    /** The pool of the licence last collected under; null until one is. */
    private static volatile String collecting;

    private QuerySync() {
    }

    /** Starts the passes, once in this JVM: one now, then every {@value #PERIOD_MINUTES} minutes. */
    public static void startBackground() {
        if (STARTED.compareAndSet(false, true)) {
            WORKER.scheduleWithFixedDelay(() -> pass(true), 0, PERIOD_MINUTES, TimeUnit.MINUTES);
        }
    }

    /** One pass soon, not awaited: the history, and the saved queries too when {@code library}. */
    public static void runInBackground(boolean library) {
        WORKER.execute(() -> pass(library));
    }

    /**
     * The pool that history recorded under this licence joins, or null when the licence keeps no
     * library to sync; it becomes the pool the saved queries are read from.
     */
    public static String collectingPool(License license) {
        if (license == null || !license.effectiveTier(Instant.now()).keepsSavedQueries()) {
            return null;
        }
        String pool = license.pod() == null ? "*" : license.pod().toUpperCase(Locale.ROOT);
        collecting = pool;
        return pool;
    }

    /** The current pool: the one last collected under, else that of the licence in force. */
    static String pool() {
        String pool = collecting;
        return pool != null ? pool : collectingPool(LicenseManager.current());
    }

    private static void pass(boolean library) {
        try {
            sync(library);
        } catch (IOException | SQLException | RuntimeException e) {
            LOG.log(Level.INFO, "library sync not done: {0}", e.getMessage());
        }
    }

    /** One pass, now; nothing without a pool and a licence token. */
    static void sync(boolean library) throws IOException, SQLException {
        String pool = pool();
        String token = LicenseStore.read();
        if (pool == null || token == null) {
            return;
        }
        String machine = MachineFingerprint.get();
        List<QueryHistory.Entry> entries = QueryHistory.unsynced(pool);
        if (!entries.isEmpty()) {
            QueryHistory.acked(acked(ActivationClient.postRaw(FdbcConstants.HISTORY_URI, Json.object("token", token,
                    "machine", machine, "entries", Json.array(entries.stream().map(QueryHistory.Entry::json).toList())))));
        }
        if (!library) {
            return;
        }
        List<String> sent = acked(ActivationClient.postRaw(FdbcConstants.LIBRARY_SYNC_URI, Json.object("token", token,
                "machine", machine, "versions", Json.array(SavedQueries.unsynced(pool).stream()
                        .map(SavedQueries.Version::json).toList()))));
        ActivationClient.Raw brought = answer(ActivationClient.postRaw(FdbcConstants.LIBRARY_HISTORY_URI,
                Json.object("token", token, "machine", machine)));
        SavedQueries.synced(sent, Json.objects(brought.body(), "versions"), pool);
        LOG.log(Level.FINE, "library synced: {0} history entries sent, {1} versions taken", new Object[] {entries.size(), sent.size()});
    }

    /** The uuids the service says it took. */
    private static List<String> acked(ActivationClient.Raw raw) throws IOException {
        return Json.objects(answer(raw).body(), "acked").stream().map(m -> m.get("uuid")).toList();
    }

    private static ActivationClient.Raw answer(ActivationClient.Raw raw) throws IOException {
        if (!raw.ok()) {
            throw new IOException(raw.message() != null ? raw.message() : "the library service answered HTTP " + raw.status());
        }
        return raw;
    }
}
