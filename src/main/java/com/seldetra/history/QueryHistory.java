package com.seldetra.history;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This desktop's history of the statements run, kept in {@code history.json} in the configuration
 * directory. Each entry is recorded when its statement is sent and amended once its result set
 * reports how many rows came back, or why it failed. Entries recorded under a licence whose
 * library is synced carry that library's pool, and {@link QuerySync} sends them to the history
 * service; the history of other machines is not brought in.
 *
 * <p>Remembering is best effort: a history that cannot be read or written is logged and reads as
 * empty, and nothing here throws.</p>
 */
public final class QueryHistory {

    private static final Logger LOG = FdbcLog.of(QueryHistory.class);

    private static final LibraryFile FILE = new LibraryFile("history.json", "entries");

    /** This run of the driver; SHOW HISTORY on a session-history-only tier lists only its entries. */
    private static final String SESSION = UUID.randomUUID().toString();

    /** An error code in a failure message, such as FDBC-5012 or ORA-00942. */
    private static final Pattern CODE = Pattern.compile("\\b([A-Z][A-Z0-9]{1,5}-\\d{3,5})\\b");

    private QueryHistory() {
    }

    /** One remembered statement. */
    public static final class Entry {
        /** Its number on this desktop, for SHOW HISTORY and SAVE HISTORY. */
        public long id;
        /** Its key everywhere else: the amend key, the sync key, and what a correction points at. */
        public String uuid;
        public Instant at;
        public String sql;
        public String account;
        public String host;
        public String user;
        /** {@code ok} or {@code failed}. */
        public String outcome;
        /** The error code of a failure, when its message carries one. */
        public String code;
        /** Rows returned; -1 while unknown. */
        public long rows = -1;
        public long elapsedMs;
        /** The uuid of the failed statement, earlier in the same session, that this one corrected. */
        public String parent;
        /** The id of the saved query that was run, if one was. */
        public String saved;
        /** The library pool it was recorded under; null when it is not synced. */
        public String pool;
        String session;
        boolean acked;

        /** When it ran and how it went, in one short line. */
        public String summary() {
            String when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(at);
            String how = "failed".equals(outcome) ? "failed" + (code == null ? "" : " " + code)
                    : rows < 0 ? "running" : rows + (rows == 1 ? " row" : " rows");
            return when + ", " + how + ", " + elapsedMs + " ms";
        }

        /** The statement on one line. */
        public String oneLine() {
            return LibraryFile.oneLine(sql);
        }

        String json() {
            return Json.object("id", id, "uuid", uuid, "at", String.valueOf(at), "sql", sql, "account", account,
                    "host", host, "user", user, "outcome", outcome, "code", code, "rows", rows,
                    "elapsedMs", elapsedMs, "parent", parent, "saved", saved, "pool", pool,
                    "session", session, "acked", acked);
        }

        static Entry of(Map<String, String> fields) {
            Entry e = new Entry();
            e.id = LibraryFile.number(fields, "id", 0);
            e.uuid = fields.get("uuid");
            e.at = LibraryFile.instant(fields, "at");
            e.sql = fields.get("sql");
            e.account = fields.get("account");
            e.host = fields.get("host");
            e.user = fields.get("user");
            e.outcome = fields.get("outcome");
            e.code = fields.get("code");
            e.rows = LibraryFile.number(fields, "rows", -1);
            e.elapsedMs = LibraryFile.number(fields, "elapsedMs", 0);
            e.parent = fields.get("parent");
            e.saved = fields.get("saved");
            e.pool = fields.get("pool");
            e.session = fields.get("session");
            e.acked = Boolean.parseBoolean(fields.get("acked"));
            return e;
        }
    }

    /**
     * Records a statement as it is sent.
     *
     * @param rows    rows returned, -1 while unknown
     * @param failure the failure's message, or null
     * @param savedId the id of the saved query being run, or null
     * @param pool    the library pool ({@link QuerySync#collectingPool}), or null
     * @return the key to {@link #amend} the entry with, or null when it could not be recorded
     */
    public static synchronized String record(String sql, String account, String host, String user,
            long elapsedMs, int rows, String failure, String savedId, String pool) {
        List<Entry> all = load();
        Entry e = new Entry();
        e.id = all.isEmpty() ? 1 : all.get(all.size() - 1).id + 1;
        e.uuid = UUID.randomUUID().toString();
        e.at = Instant.now();
        e.sql = sql;
        e.account = account;
        e.host = host;
        e.user = user;
        e.rows = rows;
        e.elapsedMs = elapsedMs;
        e.saved = savedId;
        e.pool = pool;
        e.session = SESSION;
        setOutcome(e, failure);
        // A statement run straight after one that failed, in the same session, corrects it.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (SESSION.equals(all.get(i).session)) {
                e.parent = "failed".equals(all.get(i).outcome) ? all.get(i).uuid : null;
                break;
            }
        }
        all.add(e);
        return save(all) ? e.uuid : null;
    }

    /**
     * Completes an entry once its result set reports: the rows it returned, and the failure's
     * message, or null when it did not fail.
     */
    public static synchronized void amend(String key, long rows, String message) {
        List<Entry> all = load();
        for (Entry e : all) {
            if (key != null && key.equals(e.uuid)) {
                e.rows = rows;
                setOutcome(e, message);
                // Sent again, as amended.
                e.acked = false;
                save(all);
                return;
            }
        }
    }

    /** The newest entries first, at most {@code count}. */
    public static List<Entry> recent(int count) {
        return newest(count, e -> true);
    }

    /** This session's entries, newest first, at most {@code count}. */
    public static List<Entry> recentThisSession(int count) {
        return newest(count, e -> SESSION.equals(e.session));
    }

    /** The entry with that id, or null. */
    public static synchronized Entry byId(long id) {
        for (Entry e : load()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Forgets every entry; returns how many there were. */
    public static synchronized int clear() {
        List<Entry> all = load();
        save(new ArrayList<>());
        return all.size();
    }

    /** Forgets the entries of earlier sessions, for a tier that keeps this session's history only. */
    public static synchronized void forgetEarlierSessions() {
        List<Entry> all = load();
        if (all.removeIf(e -> !SESSION.equals(e.session))) {
            save(all);
        }
    }

    /** The entries of a pool not yet taken by the history service. */
    static synchronized List<Entry> unsynced(String pool) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : load()) {
            if (!e.acked && pool.equals(e.pool)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Marks the entries the history service took, by uuid. */
    static synchronized void acked(List<String> uuids) {
        List<Entry> all = load();
        all.forEach(e -> e.acked |= uuids.contains(e.uuid));
        save(all);
    }

    private static void setOutcome(Entry e, String failure) {
        e.outcome = failure == null ? "ok" : "failed";
        Matcher code = CODE.matcher(failure == null ? "" : failure);
        e.code = code.find() ? code.group(1) : null;
    }

    private static synchronized List<Entry> newest(int count, Predicate<Entry> wanted) {
        List<Entry> out = new ArrayList<>();
        List<Entry> all = load();
        for (int i = all.size() - 1; i >= 0 && out.size() < count; i--) {
            if (wanted.test(all.get(i))) {
                out.add(all.get(i));
            }
        }
        return out;
    }

    private static List<Entry> load() {
        List<Entry> all = new ArrayList<>();
        try {
            FILE.read().forEach(fields -> all.add(Entry.of(fields)));
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "the query history could not be read: {0}", e.toString());
        }
        return all;
    }

    private static boolean save(List<Entry> all) {
        try {
            FILE.write(all.stream().map(Entry::json).toList());
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "the query history could not be written: {0}", e.toString());
            return false;
        }
    }
}
