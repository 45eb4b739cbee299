package com.seldetra.history;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.license.MachineFingerprint;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The saved queries, kept in {@code queries.json} in the configuration directory as every version
 * ever written, oldest first: a save, a rename, a publish and a delete each add one, so SHOW VERSIONS
 * can list them and {@link QuerySync} can send the ones the library service has not taken. A saved
 * query keeps its id through renames; its current version is its newest. Names are matched
 * ignoring case.
 *
 * <p>Each version belongs to the pool of the licence it was written under
 * ({@link QuerySync#collectingPool}); only the current pool's queries are listed, and the others
 * are kept for when their licence is active again.</p>
 */
public final class SavedQueries {

    private static final Logger LOG = FdbcLog.of(SavedQueries.class);

    private static final LibraryFile FILE = new LibraryFile("queries.json", "versions");

    /** Characters of a statement that a preview shows. */
    private static final int PREVIEW = 60;

    private SavedQueries() {
    }

    /** One written version of a saved query. */
    public static final class Version {
        /** The saved query's id, the same for all of its versions. */
        String id;
        /** This version's own key, which the library service acknowledges. */
        String uuid;
        /** What wrote it: {@code save}, {@code save-history}, {@code rename}, {@code publish}, {@code delete}. */
        public String origin;
        public String name;
        public String sql;
        public String account;
        /** Whether the library service has taken it. */
        public boolean acked;
        public Instant createdAt;
        boolean deleted;
        String pool;
        /** The history entry it was saved from, if any. */
        String source;
        /** The machine that wrote it. */
        String machine;

        /** True for the version that deleted the query. */
        public boolean isDeleted() {
            return deleted;
        }

        String json() {
            return Json.object("id", id, "uuid", uuid, "origin", origin, "name", name, "sql", sql,
                    "account", account, "acked", acked, "createdAt", String.valueOf(createdAt), "deleted", deleted,
                    "pool", pool, "source", source, "machine", machine);
        }

        static Version of(Map<String, String> fields) {
            Version v = new Version();
            v.id = fields.get("id");
            v.uuid = fields.get("uuid");
            v.origin = fields.get("origin");
            v.name = fields.get("name");
            v.sql = fields.get("sql");
            v.account = fields.get("account");
            v.acked = Boolean.parseBoolean(fields.get("acked"));
            v.createdAt = LibraryFile.instant(fields, "createdAt");
            v.deleted = Boolean.parseBoolean(fields.get("deleted"));
            v.pool = fields.get("pool");
            v.source = fields.get("source");
            v.machine = fields.get("machine");
            return v;
        }
    }

    /**
     * Saves a statement under a name, as a new version of the query of that name if there is one.
     *
     * @param origin how it came: {@code save} (the last statement run) or {@code save-history}
     * @param sourceUuid the history entry it came from, or null
     */
    public static synchronized void save(String name, String sql, String account, String origin, String sourceUuid)
            throws IOException {
        Version current = currentVersion(name);
        // Replacing a query keeps its name as it was written; RENAME QUERY changes that.
        Version v = current == null ? next(UUID.randomUUID().toString(), origin, name, sql, account)
                : next(current.id, origin, current.name, sql, account);
        v.source = sourceUuid;
        append(v);
    }

    /** The statement saved under a name, or null. */
    public static String read(String name) {
        Version v = currentVersion(name);
        return v == null ? null : v.sql;
    }

    /** The id of the query saved under a name, or null. */
    public static String idOf(String name) {
        Version v = currentVersion(name);
        return v == null ? null : v.id;
    }

    public static boolean exists(String name) {
        return currentVersion(name) != null;
    }

    /** The names of the current pool's queries, in alphabetical order. */
    public static List<String> names() {
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        current(QuerySync.pool()).forEach(v -> names.add(v.name));
        return new ArrayList<>(names);
    }

    /** What there is to say about a query beside its statement, or null. */
    public static String note(String name) {
        Version v = currentVersion(name);
        if (v == null) {
            return null;
        }
        boolean published = load().stream().anyMatch(each -> v.id.equals(each.id) && "publish".equals(each.origin));
        boolean elsewhere = v.machine != null && !v.machine.equals(MachineFingerprint.get());
        return published && elsewhere ? "published; last changed on another machine"
                : published ? "published" : elsewhere ? "last changed on another machine" : null;
    }

    /** The start of the statement saved under a name, on one line; null when there is none. */
    public static String preview(String name) {
        String sql = read(name);
        return sql == null ? null : previewOf(sql);
    }

    /** The start of a statement, on one line. */
    public static String previewOf(String sql) {
        String line = LibraryFile.oneLine(sql);
        return line.length() <= PREVIEW ? line : line.substring(0, PREVIEW) + "...";
    }

    /**
     * Gives a saved query another name.
     *
     * @throws IOException when there is no query of the first name, the second is taken, or the
     *         library cannot be written
     */
    public static synchronized void rename(String from, String to) throws IOException {
        Version current = currentVersion(from);
        if (current == null) {
            throw new IOException("No saved query named \"" + from + "\".  Run SHOW QUERIES to see what is there.");
        }
        Version taken = currentVersion(to);
        if (taken != null && !taken.id.equals(current.id)) {
            throw new IOException("There is already a saved query named \"" + to + "\".");
        }
        append(next(current.id, "rename", to, current.sql, current.account));
    }

    /** Deletes a saved query; false when there is none of that name. */
    public static synchronized boolean delete(String name) throws IOException {
        Version current = currentVersion(name);
        if (current == null) {
            return false;
        }
        Version v = next(current.id, "delete", current.name, current.sql, current.account);
        v.deleted = true;
        append(v);
        return true;
    }

    /** Shares a saved query with everyone on the account; false when there is none of that name. */
    public static synchronized boolean publish(String name) throws IOException {
        Version current = currentVersion(name);
        if (current == null) {
            return false;
        }
        append(next(current.id, "publish", current.name, current.sql, current.account));
        return true;
    }

    /**
     * Every version of the query known by a name, oldest first; a deleted query is found by the
     * name it had. Empty when there is none.
     */
    public static synchronized List<Version> versions(String name) {
        Version found = currentVersion(name);
        if (found == null) {
            for (Version v : latest(QuerySync.pool()).values()) {
                if (v.name.equalsIgnoreCase(name)) {
                    found = v;
                }
            }
        }
        List<Version> out = new ArrayList<>();
        for (Version v : load()) {
            if (found != null && found.id.equals(v.id)) {
                out.add(v);
            }
        }
        return out;
    }

    /** The current version of the query saved under a name, or null. */
    public static synchronized Version currentVersion(String name) {
        for (Version v : current(QuerySync.pool())) {
            if (v.name.equalsIgnoreCase(name)) {
                return v;
            }
        }
        return null;
    }

    /** True when queries are kept under a licence other than the current one. */
    public static synchronized boolean otherPoolsHaveQueries() {
        String pool = QuerySync.pool();
        Map<String, Version> latest = new LinkedHashMap<>();
        for (Version v : load()) {
            if (!Objects.equals(pool, v.pool)) {
                latest.put(v.pool + "\n" + v.id, v);
            }
        }
        return latest.values().stream().anyMatch(v -> !v.deleted);
    }

    /** The versions of a pool the library service has not taken. */
    static synchronized List<Version> unsynced(String pool) {
        return load().stream().filter(v -> !v.acked && pool.equals(v.pool)).toList();
    }

    /**
     * Marks the versions the service took, by uuid, and adds those it brought from other machines
     * that are not here yet, into a pool.
     */
    static synchronized void synced(List<String> acked, List<Map<String, String>> brought, String pool)
            throws IOException {
        List<Version> all = load();
        all.forEach(v -> v.acked |= acked.contains(v.uuid));
        for (Map<String, String> fields : brought) {
            Version v = Version.of(fields);
            if (v.uuid != null && all.stream().noneMatch(mine -> v.uuid.equals(mine.uuid))) {
                v.pool = pool;
                v.acked = true;
                all.add(v);
            }
        }
        all.sort(Comparator.comparing(v -> v.createdAt, Comparator.nullsFirst(Comparator.naturalOrder())));
        FILE.write(all.stream().map(Version::json).toList());
    }

    private static Version next(String id, String origin, String name, String sql, String account) {
        Version v = new Version();
        v.id = id;
        v.uuid = UUID.randomUUID().toString();
        v.origin = origin;
        v.name = name;
        v.sql = sql;
        v.account = account;
        v.createdAt = Instant.now();
        v.pool = QuerySync.pool();
        v.machine = MachineFingerprint.get();
        return v;
    }

    private static void append(Version v) throws IOException {
        List<Version> all = load();
        all.add(v);
        FILE.write(all.stream().map(Version::json).toList());
    }

    /** The current versions of a pool's queries that are not deleted. */
    private static List<Version> current(String pool) {
        return latest(pool).values().stream().filter(v -> !v.deleted).toList();
    }

    /** The newest version of each of a pool's queries, by id. */
    private static Map<String, Version> latest(String pool) {
        Map<String, Version> latest = new LinkedHashMap<>();
        for (Version v : load()) {
            if (Objects.equals(pool, v.pool)) {
                latest.put(v.id, v);
            }
        }
        return latest;
    }

    private static List<Version> load() {
        List<Version> all = new ArrayList<>();
        try {
            FILE.read().forEach(fields -> all.add(Version.of(fields)));
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "the saved queries could not be read: {0}", e.toString());
        }
        return all;
    }
}
