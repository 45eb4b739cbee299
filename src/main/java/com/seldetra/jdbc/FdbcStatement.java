package com.seldetra.jdbc;

import com.seldetra.FdbcConstants;
import com.seldetra.cli.CliBridgeAccess;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.err.LookupCommand;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.ui.Notice;
import com.seldetra.dialect.QueryMap;
import com.seldetra.fusion.CatalogCache;
import com.seldetra.fusion.RowCursor;
import com.seldetra.fusion.chunk.ChunkHint;
import com.seldetra.fusion.rest.Pillar;
import com.seldetra.fusion.rest.RestEntitlement;
import com.seldetra.fusion.rest.ServiceCommand;
import com.seldetra.fusion.rest.ServiceQueries;
import com.seldetra.history.QueryHistory;
import com.seldetra.history.QuerySync;
import com.seldetra.history.SavedQueries;
import com.seldetra.license.LicenseReport;
import com.seldetra.license.Registration;
import com.seldetra.license.SyncCommand;
import com.seldetra.support.SupportCommand;
import com.seldetra.worksheet.WorksheetCommand;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Statement for the read-only driver.
 *
 * <p>
 * Driver commands (licence report, version, help, the query library and its
 * history, registration and the like) are answered locally; everything else is
 * translated and passed to the backend.
 */
public class FdbcStatement implements Statement {

    private static final Logger LOG = FdbcLog.of(FdbcStatement.class);

    final FdbcConnection connection;
    private volatile boolean closed;
    private volatile FdbcResultSet current;
    private final List<String> batch = new ArrayList<>();
    /**
     * The id of the saved query a RUN QUERY is running, held only for the
     * statement that follows so the history entry it records can say which
     * saved query was behind it.  Null for anything typed.
     */
    private String runningSaved;
    private int maxRows;
    private int fetchSize = FdbcConstants.DEFAULT_FETCH_SIZE;
    private int queryTimeoutSeconds;
    private boolean closeOnCompletion;

    FdbcStatement(FdbcConnection connection) {
        this.connection = connection;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        requireOpen();
        closeCurrent();
        // A connection that is refused for registration still accepts driver
        // commands, such as REGISTER.
        var refusal = connection.registrationRefusal();
        // The registration refusal is checked first and lets only driver commands through. Every
        // branch below that answers a driver command is still reachable on a refused connection.
        if (refusal != null && !DriverCommands.isDriverCommand(sql)) {
            throw refusal;
        }
        // The licence report is answered before the choosing check, so it works
        // on any connection.
        if (LicenseReport.isCommand(sql)) {
            current = report("Fusion DB Connect license", LicenseReport.rows());
            return current;
        }
        // A choosing connection offers only the saved connections for
        // Retrieve Database.
        if (connection.isChoosing()) {
            current = choices(sql);
            return current;
        }
        if (DriverCommands.isShowVersion(sql)) {
            current = report("Fusion DB Connect version", DriverCommands.versionRows());
            return current;
        }
        if (DriverCommands.isHelp(sql)) {
            current = report("Fusion DB Connect commands", DriverCommands.reference());
            return current;
        }
        // Decodes one of the driver's error codes.
        if (LookupCommand.isLookupCommand(sql)) {
            current = report("Fusion DB Connect error", LookupCommand.rows(LookupCommand.codeIn(sql)));
            return current;
        }
        // The history and saved-queries virtual tables.
        var table = virtualTable(sql);
        if (table != null) {
            current = table;
            return current;
        }
        // The library and its history, answered from this desktop's own store.
        var library = queryLibrary(sql);
        if (library != null) {
            current = library;
            return current;
        }
        // Service command, answered through the connection's REST interface.
        if (ServiceCommand.isServiceCommand(sql)) {
            current = oneRow("RESULT", ServiceCommand.open(connection.rest()));
            return current;
        }
        // A worksheet command is refused on a registration-only connection and
        // may not name another connection.
        if (WorksheetCommand.isWorksheetCommand(sql)) {
            if (connection.isRegistrationOnly()) {
                // registrationRefusal() is assumed non-null here, since a registration-only
                // connection is refused. Throwing a null would raise a NullPointerException
                // instead.
                throw connection.registrationRefusal();
            }
            var named = WorksheetCommand.connectionIn(sql);
            if (named != null) throw FdbcError.WORKSHEET_NAMED_CONNECTION.sql(named);
            current = oneRow("RESULT", WorksheetCommand.open(connection, connection.host(), connection.user()));
            return current;
        }
        if (SupportCommand.isSupportCommand(sql)) {
            current = oneRow("RESULT",
                    SupportCommand.open(connection.host(), connection.user(), connection.account()).message);
            return current;
        }
        // Licence check-in.
        if (SyncCommand.isSyncCommand(sql)) {
            current = report("Fusion DB Connect check-in", SyncCommand.run());
            return current;
        }
        // Registration; a registration-only connection has to reconnect afterwards.
        var registrationId = ServiceCommand.registrationId(sql);
        if (registrationId != null) {
            var registered = Registration.register(registrationId, connection.pod());
            // The reconnect hint is appended with or without a separating full stop, so the
            // message never ends up with "..".
            if (connection.isRegistrationOnly()) {
                registered = registered.endsWith(".")
                        ? registered + " Reconnect to start using this connection."
                        : registered + ". Reconnect to start using this connection.";
            }
            current = oneRow("RESULT", registered);
            return current;
        }
        // The REST services are a licence entitlement, checked before any
        // local answer is given.
        Pillar pillar = ServiceQueries.pillarIn(sql);
        // The entitlement check runs before ServiceQueries.answer, so a local catalogue answer is
        // never given to a connection without REST services.
        if (pillar != null && !connection.allowsRestServices()) {
            throw RestEntitlement.refusal(pillar);
        }
        // Queries about the REST catalogue are answered locally where possible.
        var answer = ServiceQueries.answer(sql, connection.rest());
        if (answer != null) {
            LOG.log(Level.FINE, "answered locally from the REST catalogue: {0} row(s)", answer.rows().size());
            current = new FdbcResultSet(ArrayCursor.of(answer.columns(), answer.rows()),
                    this, connection.getCatalog(), effectiveMaxRows());
            return current;
        }

        // Translate the statement; catalogue queries are not subject to the
        // licence row limit.
        var translated = QueryMap.translation(sql);
        // Only non-catalogue SQL gets the licence row limit written into it. Catalogue SQL is sent
        // as translated, so the cache key is the untranslated-limit text.
        var executed = translated.catalog ? translated.sql : connection.applyLicenseLimit(translated.sql);
        // Catalogue reads are cached per host under the SQL text that asked them.
        if (translated.catalog) {
            var stored = CatalogCache.read(connection.host(), executed);
            if (stored != null) {
                // Cached catalogue rows get catalogMaxRows, not effectiveMaxRows, matching the cap
                // a fresh catalogue read gets below.
                current = new FdbcResultSet(stored, this, connection.getCatalog(), catalogMaxRows());
                return current;
            }
        }
        LOG.log(Level.FINE, "executeQuery: {0}", executed);
        long started = System.currentTimeMillis();
        try {
            RowCursor cursor = connection.backend().query(executed);
            // The cursor is wrapped so the rows it yields can be cached under the same host and
            // SQL key read above. A later identical catalogue query is then answered from the
            // cache without reaching the backend.
            if (translated.catalog) cursor = CatalogCache.keep(connection.host(), executed, cursor);
            current = new FdbcResultSet(cursor, this, connection.getCatalog(),
                    translated.catalog ? catalogMaxRows() : effectiveMaxRows());
            // Recorded against the statement as it was sent, not as translated.
            // The row count is not known yet, so the entry is amended once the
            // result set reports its outcome.
            var entry = remember(sql, started, -1, null);
            if (entry != null) {
                // The entry is written first with rows = -1 and amended once the result set
                // reports its outcome. A -1 shows as an empty ROWS cell in FDBC_HISTORY.
                current.onOutcome((rows, message) -> QueryHistory.amend(entry, rows, message));
            }
            return current;
        } catch (SQLException e) {
            // A failed backend call is still recorded, with its message as the failure and no row
            // count, before the exception is passed on.
            remember(sql, started, -1, e.getMessage());
            throw e;
        }
    }

    /**
     * The saved library and the run history.
     * {@code null} when the statement is something else.
     */
    private FdbcResultSet queryLibrary(String sql) throws SQLException {
        // Any one of these recognisers claims the statement for the library. The final fallthrough
        // to saveLast relies on this list, because a statement reaching it matched none of the
        // earlier library branches and so must be SAVE QUERY.
        var touchesLibrary = DriverCommands.isShowHistory(sql)
                || DriverCommands.isShowQueries(sql)
                || DriverCommands.isClearHistory(sql)
                || DriverCommands.saveQueryName(sql) != null
                || DriverCommands.showQueryName(sql) != null
                || DriverCommands.runQueryName(sql) != null
                || DriverCommands.deleteQueryName(sql) != null
                || DriverCommands.renameQuery(sql) != null
                || DriverCommands.saveFromHistory(sql) != null
                || DriverCommands.showVersionsName(sql) != null
                || DriverCommands.publishQueryName(sql) != null;
        if (!touchesLibrary) return null;

        // History needs a licence.
        if (!connection.keepsHistory()) {
            throw FdbcError.LIBRARY_NEEDS_LICENSE.sql();
        }
        if (DriverCommands.isShowHistory(sql)) {
            return grid("ID", "WHEN", "QUERY", historyRows());
        }
        // Clearing the history is answered before the saved-queries tier is checked.
        if (DriverCommands.isClearHistory(sql)) {
            return oneRow("RESULT", "Forgot " + QueryHistory.clear() + " remembered queries.");
        }
        // Saved queries need their own tier.
        if (!connection.keepsSavedQueries()) {
            throw FdbcError.LIBRARY_NOT_IN_TIER.sql();
        }
        if (DriverCommands.isShowQueries(sql)) {
            return grid("NAME", "QUERY", "NOTE", savedRows());
        }
        var showing = DriverCommands.showVersionsName(sql);
        if (showing != null) return versionRows(showing);
        var publishing = DriverCommands.publishQueryName(sql);
        if (publishing != null) {
            try {
                if (!SavedQueries.publish(publishing)) {
                    throw new SQLException("No saved query named \"" + publishing
                            + "\".  Run SHOW QUERIES to see what is there.", "42000");
                }
            } catch (IOException e) {
                throw new SQLException(e.getMessage(), "42000");
            }
            syncLibrary();
            return oneRow("RESULT", "Published \"" + publishing
                    + "\". Everyone on your account will see it once their library next syncs.");
        }
        var showed = DriverCommands.showQueryName(sql);
        if (showed != null) {
            var stored = SavedQueries.read(showed);
            if (stored == null) {
                throw new SQLException("No saved query named \"" + showed + "\".", "42000");
            }
            return oneRow("SQL", stored);
        }
        var run = DriverCommands.runQueryName(sql);
        if (run != null) {
            return runSaved(run);
        }
        var renaming = DriverCommands.renameQuery(sql);
        if (renaming != null) {
            try {
                SavedQueries.rename(renaming[0], renaming[1]);
            } catch (IOException e) {
                throw new SQLException(e.getMessage(), "42000");
            }
            syncLibrary();
            return oneRow("RESULT", "Renamed \"" + renaming[0] + "\" to \"" + renaming[1] + "\".");
        }
        var deleted = DriverCommands.deleteQueryName(sql);
        if (deleted != null) {
            try {
                if (!SavedQueries.delete(deleted)) {
                    throw new SQLException("No saved query named \"" + deleted
                            + "\".  Run SHOW QUERIES to see what is there.", "42000");
                }
            } catch (IOException e) {
                throw new SQLException(e.getMessage(), "42000");
            }
            syncLibrary();
            return oneRow("RESULT", "Deleted the saved query \"" + deleted + "\".");
        }
        var fromHistory = DriverCommands.saveFromHistory(sql);
        if (fromHistory != null) {
            return saveFromHistory(fromHistory[0], fromHistory[1]);
        }
        // Reached only when saveQueryName matched, because every other recogniser in
        // touchesLibrary has its own branch above.
        return saveLast(DriverCommands.saveQueryName(sql));
    }

    /**
     * One of the virtual tables, or {@code null} for a statement that does not
     * ask for one.
     */
    private FdbcResultSet virtualTable(String sql) throws SQLException {
        var which = DriverCommands.virtualTable(sql);
        if (which == null) {
            // Naming a virtual table in anything but a plain select is refused.
            if (DriverCommands.namesVirtualTable(sql)) {
                throw FdbcError.VIRTUAL_TABLE_PLAIN_SELECT.sql();
            }
            return null;
        }
        // The virtual tables need the same licence as the library.
        if (!connection.keepsHistory()) {
            throw FdbcError.LIBRARY_NEEDS_LICENSE.sql();
        }
        // FDBC_HISTORY needs only the history licence. Any other virtual table also needs the
        // saved-queries tier.
        if ("FDBC_HISTORY".equals(which)) {
            return gridOf(List.of("ID", "WHEN", "ACCOUNT", "USER", "OUTCOME", "CODE", "ROWS", "MS", "CORRECTS", "QUERY"),
                    historyTableRows());
        }
        if (!connection.keepsSavedQueries()) {
            throw FdbcError.LIBRARY_NOT_IN_TIER.sql();
        }
        return gridOf(List.of("NAME", "UPDATED", "ACCOUNT", "NOTE", "QUERY"), savedTableRows());
    }

    /**
     * Runs a saved query by what it is called.  A saved driver command is refused.
     */
    private FdbcResultSet runSaved(String name) throws SQLException {
        var statement = SavedQueries.read(name);
        if (statement == null) {
            throw new SQLException("No saved query named \"" + name
                    + "\".  Run SHOW QUERIES to see what is there.", "42000");
        }
        if (DriverCommands.isDriverCommand(statement)) {
            throw new SQLException("The saved query \"" + name + "\" contains a driver command"
                    + " rather than SQL, so it will not be run.", "42000");
        }
        // Read by remember() for the history entry, so that a query run from
        // the library is recorded as being that query.
        runningSaved = SavedQueries.idOf(name);
        // Not a new statement: executeQuery closes the result set this statement already holds and
        // runs the saved SQL through the same dispatch, so licence, tier and row-limit checks
        // apply again. The driver-command check just above keeps this from recursing into another
        // RUN QUERY.
        return (FdbcResultSet) executeQuery(statement);
    }

    /** Saves the last statement recorded in this desktop's history. */
    private FdbcResultSet saveLast(String name) throws SQLException {
        // "Last" is the newest entry in the whole desktop history, not only this session's, even
        // when the connection lists session history only.
        var last = QueryHistory.recent(1);
        if (last.isEmpty()) {
            throw new SQLException("There is nothing to save yet: no query has been run on"
                    + " this desktop.", "42000");
        }
        return write(name, last.get(0).sql, last.get(0).account,
                "save", last.get(0).uuid, "Saved the last query you ran");
    }

    /** Saves a statement out of the history, by its {@code ID}. */
    private FdbcResultSet saveFromHistory(String id, String name) throws SQLException {
        long wanted;
        try {
            // Rejects a non-numeric id before the history lookup, with its own message. For
            // example "abc" fails here, while "42" goes on to byId.
            wanted = Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new SQLException("\"" + id + "\" is not a history id. Run SHOW HISTORY to see them.", "42000");
        }
        var entry = QueryHistory.byId(wanted);
        if (entry == null) {
            throw new SQLException("There is no query " + id + " in this desktop's history."
                    + " Run SHOW HISTORY to see what is there.", "42000");
        }
        return write(name, entry.sql, entry.account,
                "save-history", entry.uuid, "Saved query " + id);
    }

    private FdbcResultSet write(String name, String statement, String account,
                                String origin, String uuid, String confirmation) throws SQLException {
        try {
            // Checked before save() so the message can say it replaced an existing query. That
            // check and the save are two separate calls.
            boolean replacing = SavedQueries.exists(name);
            SavedQueries.save(name, statement, account, origin, uuid);
            // Each successful change to the library starts a background sync that is not awaited,
            // so the reply returns before the sync ends.
            syncLibrary();
            return oneRow("RESULT", confirmation + " as \"" + name
                    + "\"" + (replacing ? ", replacing what was there." : ".")
                    + "  Run SHOW QUERY " + name + " to see it.");
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "42000");
        }
    }

    /**
     * The 50 most recent remembered queries, newest first; only this session's
     * when the connection keeps session history only.
     */
    private List<String[]> historyRows() {
        var rows = new ArrayList<String[]>();
        boolean alone = connection.sessionHistoryOnly();
        // Capped at 50 entries here against 500 for FDBC_HISTORY, so SHOW HISTORY can list fewer
        // rows than the virtual table.
        var recent = alone ? QueryHistory.recentThisSession(50) : QueryHistory.recent(50);
        for (var e : recent) {
            rows.add(new String[]{String.valueOf(e.id), e.summary(), e.oneLine()});
        }
        // The placeholder row has empty ID and QUERY cells. Readers of this grid see one row,
        // never zero.
        if (rows.isEmpty()) {
            // An empty history gets one explanatory row.
            rows.add(new String[]{"", alone
                    ? "Nothing run yet in this session."
                    : "Nothing recorded yet on this desktop.", ""});
        }
        return rows;
    }

    private List<String[]> savedRows() {
        var rows = new ArrayList<String[]>();
        for (var name : SavedQueries.names()) {
            var note = SavedQueries.note(name);
            rows.add(new String[]{name, SavedQueries.preview(name), note == null ? "" : note});
        }
        if (rows.isEmpty()) {
            rows.add(new String[]{"", "Nothing saved yet. SAVE QUERY"
                    + " <name> keeps the statement you just ran.", ""});
        }
        // Queries kept under other licences are not listed, but their existence is mentioned.
        if (SavedQueries.otherPoolsHaveQueries()) {
            rows.add(new String[]{"", "Queries saved under another licence are kept,"
                    + " and appear here when that licence is active again.", ""});
        }
        return rows;
    }

    /**
     * Every written version of one saved query, newest first.
     */
    private FdbcResultSet versionRows(String name) throws SQLException {
        var versions = SavedQueries.versions(name);
        if (versions.isEmpty()) {
            throw new SQLException("No saved query named \"" + name
                    + "\".  Run SHOW QUERIES to see what is there.", "42000");
        }
        // The versions are copied before reversing, so the list SavedQueries returned is left in
        // its own order.
        var newestFirst = new ArrayList<>(versions);
        Collections.reverse(newestFirst);
        var when = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm").withZone(ZoneId.systemDefault());
        var rows = new ArrayList<String[]>();
        for (var v : newestFirst) {
            var change = v.origin == null ? "" : v.origin;
            // A deleted version shows "deleted" in place of its origin, and the "not synced yet"
            // tag is still appended.
            if (v.isDeleted()) change = "deleted";
            var tag = v.acked ? "" : " (not synced yet)";
            rows.add(new String[]{
                    when.format(v.createdAt),
                    change + tag,
                    v.name + ": " + SavedQueries.previewOf(v.sql),
            });
        }
        return grid("WHEN", "CHANGE", "QUERY", rows);
    }

    /**
     * Starts a background sync of the library after a change; it is not awaited.
     */
    private static void syncLibrary() {
        QuerySync.runInBackground(true);
    }

    /**
     * One row per remembered query for {@code FDBC_HISTORY}, up to 500.
     *
     * <p>
     * The {@code QUERY} column is flattened to one line. {@code CORRECTS} is the
     * {@code ID} of the query this one corrected, when that query is among the
     * listed rows, and empty otherwise.
     */
    private List<String[]> historyTableRows() {
        boolean alone = connection.sessionHistoryOnly();
        var recent = alone ? QueryHistory.recentThisSession(500) : QueryHistory.recent(500);
        var idOf = new HashMap<String, Long>();
        // Only entries within this same window of up to 500 are indexed. A parent outside it, or
        // one with no uuid, leaves CORRECTS empty.
        for (var e : recent) if (e.uuid != null) idOf.put(e.uuid, e.id);
        var when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
        var rows = new ArrayList<String[]>();
        for (var e : recent) {
            var corrects = e.parent == null ? null : idOf.get(e.parent);
            rows.add(new String[]{
                    String.valueOf(e.id),
                    when.format(e.at),
                    text(e.account),
                    text(e.user),
                    text(e.outcome),
                    text(e.code),
                    e.rows < 0 ? "" : String.valueOf(e.rows),
                    String.valueOf(e.elapsedMs),
                    corrects == null ? "" : String.valueOf(corrects),
                    oneLine(e.sql),
            });
        }
        return rows;
    }

    /** One row per saved query for the saved-queries virtual table. */
    private List<String[]> savedTableRows() {
        var when = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());
        var rows = new ArrayList<String[]>();
        for (String name : SavedQueries.names()) {
            var version = SavedQueries.currentVersion(name);
            String note = SavedQueries.note(name);
            rows.add(new String[]{
                    name,
                    version == null ? "" : when.format(version.createdAt),
                    version == null ? "" : text(version.account),
                    note == null ? "" : note,
                    oneLine(SavedQueries.read(name)),
            });
        }
        return rows;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String oneLine(String text) {
        // Runs of whitespace, newlines included, collapse to one space. For example "select\n  1 "
        // becomes "select 1".
        return text == null ? "" : text.replaceAll("\\s+", " ").strip();
    }

    private FdbcResultSet gridOf(List<String> columns, List<String[]> rows) throws SQLException {
        return new FdbcResultSet(ArrayCursor.of(columns, rows), this, connection.getCatalog(), effectiveMaxRows());
    }

    /**
     * A grid of two or three columns; an empty third column name drops the
     * third column from every row.
     */
    private FdbcResultSet grid(String first, String second, String third, List<String[]> rows) throws SQLException {
        // The third column is dropped by name only. Rows keep their first two cells, so callers
        // must still supply arrays of at least two.
        var columns = third.isEmpty() ? List.of(first, second) : List.of(first, second, third);
        var converted = new ArrayList<String[]>();
        for (var row : rows) {
            converted.add(third.isEmpty() ? new String[]{row[0], row[1]} : row);
        }
        return new FdbcResultSet(ArrayCursor.of(columns, converted), this, connection.getCatalog(), effectiveMaxRows());
    }

    /**
     * Records a query in this desktop's history and returns the key to amend
     * the entry with, or null if it was not recorded.  Remembering is
     * best-effort, so any failure is logged and ignored.
     */
    private String remember(String sql, long started, int rows, String failure) {
        // The saved-query id is consumed whether or not the query is recorded.
        String saved = runningSaved;
        runningSaved = null;
        try {
            // Statements QueryMap already knows are left out of the history, as are all statements
            // on a connection without the history licence.
            if (!connection.keepsHistory() || QueryMap.isKnown(sql)) {
                return null;
            }
            return QueryHistory.record(sql, connection.account(), connection.host(),
                    connection.user(), System.currentTimeMillis() - started, rows, failure, saved, QuerySync.collectingPool(connection.license()));
        } catch (Throwable e) {
            LOG.log(Level.FINE, "could not record the query", e);
            return null;
        }
    }

    /**
     * Shows a whole report as a notice and returns it as a two-column table.
     */
    private FdbcResultSet report(String title, List<String[]> rows) throws SQLException {
        // The report is shown as a notice every time it is asked for, as well as returned as rows.
        Notice.always(title, DriverCommands.text(rows));
        return new FdbcResultSet(ArrayCursor.of(List.of("PROPERTY", "VALUE"), rows),
                this, connection.getCatalog(), effectiveMaxRows());
    }

    /** The saved connections a choosing connection offers Retrieve Database. */
    private FdbcResultSet choices(String sql) throws SQLException {
        var text = sql == null ? "" : sql.toLowerCase(Locale.ROOT);
        // Only a query that mentions sysdatabases or information_schema.schemata is answered,
        // matched case-insensitively with the root locale.
        boolean databases = text.contains("sysdatabases") || text.contains("information_schema.schemata");
        if (!databases) {
            throw new SQLException("This connection is only for choosing. Press Retrieve Database,"
                    + " pick one of your\nsaved connections in the Database field, and connect again.", "08004");
        }
        final List<String> saved;
        try {
            saved = CliBridgeAccess.names();
        } catch (Exception e) {
            throw new SQLException("Could not read the saved connections: " + e.getMessage(), "08001", e);
        }
        var rows = new ArrayList<String[]>();
        for (var name : saved) rows.add(new String[]{name});
        return new FdbcResultSet(ArrayCursor.of(List.of("NAME"), rows), this, connection.getCatalog(), effectiveMaxRows());
    }

    /** Single-value result set for one-shot responses. */
    private FdbcResultSet oneRow(String column, String value) throws SQLException {
        return new FdbcResultSet(ArrayCursor.of(Collections.singletonList(column),
                Collections.singletonList(new String[]{value})),
                this, connection.getCatalog(), effectiveMaxRows());
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        executeQuery(sql);
        return true;
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        requireOpen();
        return current;
    }

    @Override
    public int getUpdateCount() throws SQLException {
        requireOpen();
        return -1;
    }

    @Override
    public boolean getMoreResults() throws SQLException {
        requireOpen();
        // At most the single result set executeQuery produced; none more.
        closeCurrent();
        return false;
    }

    @Override
    public boolean getMoreResults(int current) throws SQLException {
        return getMoreResults();
    }

    @Override
    public void cancel() throws SQLException {
        // Read into a local first, because current is volatile and may be replaced by another
        // thread between the check and the close.
        var running = current;
        if (running == null) {
            return;
        }
        LOG.fine("cancel: closing the running result set");
        running.close();
    }

    @Override
    public void close() {
        // Repeat calls are no-ops, so forget() is told about this statement only once.
        if (closed) {
            return;
        }
        closed = true;
        closeCurrent();
        connection.forget(this);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private void closeCurrent() {
        var running = current;
        // Cleared before closing, so completed() called back during the close no longer sees this
        // result set as current and does not trigger closeOnCompletion.
        current = null;
        if (running != null) {
            running.close();
        }
    }

    @Override
    public int getMaxRows() {
        return maxRows;
    }

    @Override
    public void setMaxRows(int max) throws SQLException {
        if (max < 0) {
            throw new SQLException("maxRows cannot be negative.", "HY024");
        }
        maxRows = max;
    }

    @Override
    public long getLargeMaxRows() {
        return maxRows;
    }

    @Override
    public void setLargeMaxRows(long max) throws SQLException {
        // The upper bound keeps the cast to int below from wrapping. For example, 2^31 is refused
        // here, not stored as a negative value.
        if (max < 0 || max > Integer.MAX_VALUE) {
            throw new SQLException("maxRows out of range.", "HY024");
        }
        maxRows = (int) max;
    }

    /**
     * The cap for catalogue queries: only the statement's maxRows, without the
     * licence row limit.
     */
    private int catalogMaxRows() {
        return maxRows;
    }

    /**
     * Rows a result set may deliver: the smaller non-zero of the statement's {@code maxRows} and the connection's license row
     * limit.  JDBC treats 0 as unlimited, so a zero on either side defers to the other.
     */
    private int effectiveMaxRows() {
        int licenseCap = connection.rowLimit();
        // Zero means unlimited. With maxRows 0 and a licence cap of 100 the cap is 100; with
        // maxRows 20 and cap 100 it is 20; with both zero the result is 0, unlimited.
        if (maxRows == 0) {
            return licenseCap;
        }
        if (licenseCap == 0) {
            return maxRows;
        }
        return Math.min(maxRows, licenseCap);
    }

    @Override
    public int getFetchSize() {
        return fetchSize;
    }

    @Override
    public void setFetchSize(int rows) {
        fetchSize = rows;
    }

    @Override
    public int getFetchDirection() {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD) {
            throw Unsupported.forwardOnly("setFetchDirection()");
        }
    }

    @Override
    public int getQueryTimeout() {
        return queryTimeoutSeconds;
    }

    @Override
    public void setQueryTimeout(int seconds) {
        queryTimeoutSeconds = seconds;
    }

    @Override
    public int getMaxFieldSize() {
        return 0;
    }

    @Override
    public void setMaxFieldSize(int max) {
        // No field-size limit to apply
    }

    @Override
    public int getResultSetType() {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    @Override
    public int getResultSetConcurrency() {
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getResultSetHoldability() {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
        // nothing recorded
    }

    @Override
    public void setCursorName(String name) throws SQLException {
        throw Unsupported.of("named cursors");
    }

    @Override
    public void setEscapeProcessing(boolean enable) {
        // escape processing is ignored
    }

    @Override
    public void setPoolable(boolean poolable) {
        // statements are not poolable
    }

    @Override
    public boolean isPoolable() {
        return false;
    }

    @Override
    public void closeOnCompletion() {
        closeOnCompletion = true;
    }

    @Override
    public boolean isCloseOnCompletion() {
        return closeOnCompletion;
    }

    // ---- read-only: the batch surface is unsupported ----

    @Override
    public void addBatch(String sql) throws SQLException {
        throw Unsupported.readOnly("batches");
    }

    @Override
    public void clearBatch() {
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException {
        throw Unsupported.readOnly("batches");
    }

    // ---- read-only: generated keys are not supported ----

    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        throw Unsupported.readOnly("executeUpdate()");
    }

    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        // The generated-keys arguments are ignored; the statement runs as a plain query and always
        // reports a result set.
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return execute(sql);
    }

    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return execute(sql);
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException {
        throw Unsupported.readOnly("generated keys");
    }

    void requireOpen() throws SQLException {
        if (closed) {
            throw new SQLException("This statement is closed.", "24000");
        }
        connection.requireOpen();
    }

    /** Called by a result set once it is exhausted or closed. */
    void completed(FdbcResultSet result) {
        // Only the result set this statement still holds can close it. A stale result set from an
        // earlier execute is ignored.
        if (closeOnCompletion && result == current) {
            close();
        }
    }

    /**
     * Whether the statement carries a chunking hint.
     */
    static boolean isBucketed(String sql) {
        return ChunkHint.isPresent(sql);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw Unsupported.of("unwrapping this statement as " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
