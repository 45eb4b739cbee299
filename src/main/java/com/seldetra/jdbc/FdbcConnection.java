package com.seldetra.jdbc;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.url.JdbcUrl;
import com.seldetra.fusion.FusionBackend;
import com.seldetra.fusion.chunk.ChunkHint;
import com.seldetra.fusion.rest.RestSession;
import com.seldetra.license.License;
import com.seldetra.license.PodFamily;
import com.seldetra.license.PodsSeen;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A JDBC connection to Fusion Applications. Read-only.
 *
 * <p>The connection is born in <em>auto-commit</em> and stays there: {@code getAutoCommit()}
 * reports {@code true} and {@code commit()} is a no-op with a warning, because there is nothing
 * for a transaction to protect.</p>
 */
public final class FdbcConnection implements Connection {

    private static final Logger LOG = FdbcLog.of(FdbcConnection.class);

    /**
     * Every method that uses backend must allow for null, as close() and isValid() do.
     */
    private final FusionBackend backend;     // null for registration-only and chooser connections
    private final JdbcUrl url;
    private final License license;           // null for registration-only and chooser connections
    private final String user;
    private final RestSession rest;
    // Set when this connection only carries a registration refusal.
    private final SQLException registrationOnly;
    /** Open statements created on this connection. */
    private final Set<FdbcStatement> statements = ConcurrentHashMap.newKeySet();
    private final Properties clientInfo = new Properties();

    /**
     * warn() changes this chain under the object lock, and getWarnings and clearWarnings are
     * synchronized, so a read never sees a half-built chain.
     */
    private volatile SQLWarning warnings; // oldest first by chaining; the newest sits last
    private volatile boolean closed;
    private volatile boolean readOnly = true;
    private volatile String catalog;

    /**
     * True when this connection was made for choosing: it carries no backend and no licence.
     * (See {@link #forChoosing}.)
     */
    private volatile boolean choosing;

    FdbcConnection(FusionBackend backend, JdbcUrl url, License license, String user) {
        this(backend, url, license, user, /* rest = */ null);
    }

    /**
     * Creates a connection that only carries a registration refusal, available through
     * {@link #registrationRefusal()}. It has no backend and no licence.
     */
    static FdbcConnection forRegistration(JdbcUrl url, String user, SQLException refusal) {
        return new FdbcConnection(null, url, null, user, null, refusal);
    }

    /**
     * A connection made for choosing: it carries no licence and no backend.
     */
    static FdbcConnection forChoosing(JdbcUrl url, String user) {
        FdbcConnection c = new FdbcConnection(null, url, null, user, null, null);
        c.choosing = true;
        return c;
    }

    public boolean isChoosing() {
        return choosing;
    }

    FdbcConnection(FusionBackend backend, JdbcUrl url, License license, String user,
                   RestSession rest) {
        this(backend, url, license, user, rest, null);
    }

    private FdbcConnection(FusionBackend backend, JdbcUrl url, License license, String user,
                           RestSession rest, SQLException registrationOnly) {
        this.backend = backend;
        this.url = url;
        this.license = license;
        this.user = user;
        this.rest = rest;
        this.registrationOnly = registrationOnly;
        // A URL with no database gives an empty catalog, never null; setCatalog keeps the same
        // rule.
        this.catalog = url.database() == null ? "" : url.database();
        // Every host connected to is recorded as a pod seen, except the chooser host.
        if (!FdbcConstants.isChooserHost(url.host())) {
            PodsSeen.record(url.host());
        }
    }

    /** Non-null when this connection only carries a registration refusal. */
    SQLException registrationRefusal() {
        return registrationOnly;
    }

    /**
     * True if the licence's current tier allows REST services; false without a licence.
     */
    public boolean allowsRestServices() {
        // The tier is judged as of now on every call, so a licence that lapses mid-session changes
        // the answer without reconnecting.
        return license != null
                && license.effectiveTier(Instant.now()).allowsRestServices();
    }

    /** The pod family of this connection's host. */
    public String pod() {
        return PodFamily.of(url.host());
    }

    /** True if this connection only carries a registration refusal. */
    public boolean isRegistrationOnly() {
        return registrationOnly != null;
    }

    /** The REST session for this connection; may be null. */
    public RestSession rest() {
        return rest;
    }

    /* package */ FusionBackend backend() {
        return backend;
    }

    /* package */ JdbcUrl url() {
        return url;
    }

    /**
     * The account this connection is reading, for stamping into history rows.
     */
    /* package */ String account() {
        // The pod family of the host, not the user.
        return PodFamily.of(url.host());
    }

    /** The host as written in the URL. */
    /* package */ String host() {
        return url.host();
    }

    /**
     * Whether the licence's current tier keeps history.
     *
     * <p>Read per call rather than cached at connect, since the tier is judged as of now.</p>
     */
    /* package */ boolean keepsHistory() {
        return license != null && license.effectiveTier(Instant.now()).keepsHistory();
    }

    /** Whether the licence's current tier keeps saved queries. */
    /* package */ boolean keepsSavedQueries() {
        return license != null && license.effectiveTier(Instant.now()).keepsSavedQueries();
    }

    /** Whether the licence's current tier keeps history for this session only. */
    /* package */ boolean sessionHistoryOnly() {
        return license != null && license.effectiveTier(Instant.now()).sessionHistoryOnly();
    }

    /** The login name, for stamping into history rows. */
    /* package */ String user() {
        return user;
    }

    /** The licence this connection was opened with; null when there is none. */
    License license() {
        return license;
    }

    /**
     * The cap applied to a result set, in rows: 200 on a row-limited tier, 0 when there is none.
     */
    int rowLimit() {
        // Read per call like the other tier checks; 0 means no cap.
        return license != null
                && license.effectiveTier(Instant.now()).isRowLimited()
                ? 200 : 0;
    }

    /**
     * The statement as it is actually sent: wrapped in a ROWNUM limit when the tier is row limited.
     */
    String applyLicenseLimit(String sql) throws SQLException {
        if (rowLimit() == 0) {
            return sql;
        }
        String base = sql;
        ChunkHint bucketing = ChunkHint.parse(sql);
        if (bucketing != null) {
            // Bucketing is dropped on a row-limited tier; the base statement is limited instead.
            LOG.log(Level.FINE, "tier {0} is row limited; bucketing is not applied", license.tier());
            base = bucketing.baseSql();
        }

        // "ROWNUM < 201" returns at most 200 rows. The caller's SQL is put inside a subquery
        // without change.
        return "SELECT * FROM (" + base + ") WHERE ROWNUM < " + (rowLimit() + 1);
    }

    /**
     * Forgets a statement. Called by the statement when it closes itself.
     */
    /* package */ void forget(FdbcStatement statement) {
        statements.remove(statement);
    }

    /* package */ void requireOpen() throws SQLException {
        if (closed) {
            throw FdbcError.CONNECTION_CLOSED.sql();
        }
    }

    // ------------------------------------------------------------------ factories

    @Override
    public Statement createStatement() throws SQLException {
        requireOpen();
        FdbcStatement stmt = new FdbcStatement(this);
        statements.add(stmt);
        return stmt;
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        checkResultSetOptions(resultSetType, resultSetConcurrency);
        return createStatement();
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency,
                                     int resultSetHoldability) throws SQLException {
        checkResultSetOptions(resultSetType, resultSetConcurrency);
        return createStatement();
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        requireOpen();
        FdbcPreparedStatement stmt = new FdbcPreparedStatement(this, sql);
        statements.add(stmt);
        return stmt;
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
                                              int resultSetConcurrency) throws SQLException {
        checkResultSetOptions(resultSetType, resultSetConcurrency);
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType,
                                              int resultSetConcurrency,
                                              int resultSetHoldability) throws SQLException {
        checkResultSetOptions(resultSetType, resultSetConcurrency);
        return prepareStatement(sql);
    }

    /**
     * Generated keys are not available, so {@code autoGeneratedKeys} is ignored.
     */
    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
            throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames)
            throws SQLException {
        return prepareStatement(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        throw Unsupported.of("callable statements; Fusion is queried through a report, not by calling procedures");
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType,
                                         int resultSetConcurrency) throws SQLException {
        return prepareCall(sql);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
                                         int resultSetHoldability) throws SQLException {
        return prepareCall(sql);
    }

    private void checkResultSetOptions(int resultSetType, int resultSetConcurrency)
            throws SQLException {
        requireOpen();
        // Anything but forward-only, read-only is downgraded with a warning.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            warn("This connection returns forward-only result sets; the requested scrollable type "
                    + "was downgraded. Statement.getResultSetType() reports what you actually have.",
                    "01S02");
        }
        if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            warn("This connection is read only; the requested updatable concurrency was downgraded "
                    + "to CONCUR_READ_ONLY.", "01S02");
        }
    }

    // ------------------------------------------------------------------ warnings

    /** Records a warning on the connection, in the chainable form {@code getWarnings()} reads. */
    private void warn(String message, String sqlState) {
        SQLWarning w = new SQLWarning(message, sqlState);
        synchronized (this) {
            if (warnings == null) {
                // The first warning is the head; later ones go through setNextWarning, so
                // getWarnings returns the oldest first.
                warnings = w;
            } else {
                warnings.setNextWarning(w);
            }
        }
        LOG.log(Level.FINE, "{0}", message);
    }

    // ------------------------------------------------------------------ lifecycle

    @Override
    public void close() {
        if (closed) {
            return; // close() is idempotent by specification
        }
        // Set before the statements are closed so requireOpen refuses new statements during the
        // loop.
        closed = true; // closed first, so no statement can be created mid-close
        // Iterating a concurrent key set is allowed while statements remove themselves through
        // forget().
        for (FdbcStatement s : statements) {
            s.close();
        }
        statements.clear();
        if (backend != null) { // null for registration-only and chooser connections
            backend.close();
        }
        LOG.fine("connection closed");
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0) {
            throw FdbcError.NEGATIVE_TIMEOUT.sql();
        }
        // Answered locally, without a round trip.
        return !closed && (backend == null || backend.isOpen());
    }

    // ------------------------------------------------------------------ transactions

    @Override
    public boolean getAutoCommit() {
        return true; // see the class javadoc: a read-only connection has nothing to commit
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        requireOpen();
        // Turning auto-commit on is silently accepted; only false gives the warning.
        if (!autoCommit) {
            // Accepted as a no-op with a warning rather than refused.
            warn("This connection is read only and always auto-commits; there is nothing for a "
                    + "transaction to protect. getAutoCommit() continues to report true.", "01000");
        }
    }

    @Override
    public void commit() throws SQLException {
        requireOpen();
        warn("commit() has no effect: this connection is read only.", "01000");
    }

    @Override
    public void rollback() throws SQLException {
        requireOpen();
        warn("rollback() has no effect: this connection is read only.", "01000");
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        // Unlike rollback(), the savepoint form throws instead of warning.
        throw Unsupported.readOnly("rollback()");
    }

    @Override
    public Savepoint setSavepoint() throws SQLException {
        throw Unsupported.readOnly("savepoints");
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        throw Unsupported.readOnly("savepoints");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        throw Unsupported.readOnly("savepoints");
    }

    @Override
    public int getTransactionIsolation() {
        // No transactions.
        return Connection.TRANSACTION_NONE;
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        requireOpen();
        if (level != Connection.TRANSACTION_NONE) {
            warn("This connection has no transactions; the requested isolation level was ignored.",
                    "01000");
        }
    }

    /** Always true here. */
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        requireOpen();
        if (!readOnly) {
            warn("This connection cannot be made writable; it remains read only.", "01000");
        }
        // Always true again afterwards, whatever was asked.
        this.readOnly = true;
    }

    // ------------------------------------------------------------------ catalog and schema

    @Override
    public String getCatalog() {
        return catalog;
    }

    /** Catalog names are not checked; null becomes "". */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        requireOpen();
        this.catalog = catalog == null ? "" : catalog;
    }

    @Override
    public String getSchema() {
        // Schema and catalog share one field, so setting one changes both.
        return catalog;
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        setCatalog(schema);
    }

    // ------------------------------------------------------------------ cursors

    /** Holdability is about transactions; with none, any other request is ignored with a warning. */
    @Override
    public int getHoldability() {
        // Only this value is accepted without a warning in setHoldability.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        requireOpen();
        if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            warn("Cursor holdability has no meaning on a connection without transactions; "
                    + "the request was ignored.", "01000");
        }
    }

    // ------------------------------------------------------------------ metadata and warnings

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        requireOpen();
        return new FdbcDatabaseMetaData(this);
    }

    @Override
    public synchronized SQLWarning getWarnings() throws SQLException {
        // Throws on a closed connection, while clearWarnings does not.
        requireOpen();
        return warnings;
    }

    @Override
    public synchronized void clearWarnings() {
        warnings = null;
    }

    // ------------------------------------------------------------------ the rest

    @Override
    public String nativeSQL(String sql) {
        return sql; // no escape processing is implemented, so the SQL is its own grammar
    }

    @Override
    public Map<String, Class<?>> getTypeMap() {
        return Collections.emptyMap();
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        throw Unsupported.of("type maps");
    }

    @Override
    public void abort(Executor executor) throws SQLException {
        // The executor is ignored; closing happens on the calling thread.
        close();
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        throw Unsupported.of("changing the network timeout after connecting");
    }

    /** Reported as "no timeout". */
    @Override
    public int getNetworkTimeout() {
        return 0;
    }

    // ------------------------------------------------------------------ client info

    @Override
    public Properties getClientInfo() {
        // A copy, so a caller who changes the result does not change this connection's client
        // info.
        return (Properties) clientInfo.clone();
    }

    @Override
    public String getClientInfo(String name) {
        return clientInfo.getProperty(name);
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // A null value removes the name instead of storing it.
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Replaces all client info, not merges; null leaves it empty.
        clientInfo.clear();
        if (properties != null) {
            clientInfo.putAll(properties);
        }
    }

    // ------------------------------------------------------------------ LOB and array factories

    @Override
    public Clob createClob() throws SQLException {
        throw Unsupported.of("CLOB creation");
    }

    @Override
    public Blob createBlob() throws SQLException {
        throw Unsupported.of("BLOB creation");
    }

    @Override
    public NClob createNClob() throws SQLException {
        throw Unsupported.of("NCLOB creation");
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        throw Unsupported.of("SQLXML creation");
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw Unsupported.of("ARRAY creation");
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw Unsupported.of("STRUCT creation");
    }

    // ------------------------------------------------------------------ wrapper

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Unwrapping fails unless this connection itself is an instance of the interface.
        throw Unsupported.of("unwrapping this connection as " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }

    // ------------------------------------------------------------------ diagnostics

    @Override
    public String toString() {
        return "FdbcConnection[" + user + "@" + url.host() + ", "
                + (license == null ? "unregistered" : license.tier().toString())
                + (closed ? ", closed" : "") + "]";
    }
}
