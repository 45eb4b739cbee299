package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.exceptions.SecurityAccessException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * JDBC Statement that sends queries and updates through the util built for the connection's host.
 * Through execute(String) it also answers the driver's own commands: REGISTER, SHOW VERSION, RESET
 * and FDBC HELP. Each path behaves one way when headless and another way (through dialogs) when
 * not.
 */
public class teRegisteringStatement implements Statement {
    private teRegisteringConnection databaseConn;
    private TeDatabaseMetaData      meta                = null;
    protected ConnectionBean        lorreVexConnectionBean = null;
    private Boolean                 isClosed              = true;
    private File                    resultFile            = null;
    protected ResultSet             lastResponse          = null;
    private boolean                 escapeProcessing      = false;

    public teRegisteringStatement(TeDatabaseMetaData meta, ConnectionBean lorreVexConnectionBean, teRegisteringConnection databaseConn) {
        hackLog.write(this.getClass().getName() + " - construtor");
        this.databaseConn = databaseConn;
        this.meta         = meta;

        this.lorreVexConnectionBean = lorreVexConnectionBean;
        synchronized(isClosed) {
            this.isClosed = false;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeQuery");
        hackLog.write(sql);

        // The previous query's result file is deleted before the next one is produced, so a
        // ResultSet from an earlier call on this statement no longer has its file.
        FileUtil.delete(resultFile);

        // Matching is exact apart from case, with no trimming, so surrounding spaces or a trailing
        // semicolon send the text to the server instead of the catalog list.
        if ((sql.equalsIgnoreCase("show databases")) || // default to SHOW CATALOG
                (sql.equalsIgnoreCase("select * from lorrevex_connections"))) {
            return meta.getCatalogs(true);

        } else {
            try {
                // The file is kept in a field so the next query or close can delete it.
                this.resultFile = new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runQuery(lorreVexConnectionBean, sql);

                hackLog.write("  collection data");
                return new TeResultSet(resultFile);

            } catch (XMLException ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            } catch (SecurityAccessException ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            }
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeUpdate");
        try {
            // Every exception from building the util or running the update is wrapped in
            // SQLException.
            return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runUpdate(lorreVexConnectionBean, sql);

        } catch (Exception ex) {
            hackLog.trace(ex);
            throw new SQLException(ex);
        }
    }

    /**
     * The int argument is not used; the text is run as in executeUpdate(String).
     */
    public int executeUpdate(String string, int aInt) throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeUpdate1");
        hackLog.write(this.getClass().getName() + ".executeUpdate");
        try {
            return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runUpdate(lorreVexConnectionBean, string);

        } catch (Exception ex) {
            hackLog.trace(ex);
            throw new SQLException(ex);
        }
    }

    /**
     * The column indexes are not used; the text is run as in executeUpdate(String).
     */
    public int executeUpdate(String string, int[] ints) throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeUpdate2");
        hackLog.write(this.getClass().getName() + ".executeUpdate");
        try {
            return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runUpdate(lorreVexConnectionBean, string);

        } catch (Exception ex) {
            hackLog.trace(ex);
            throw new SQLException(ex);
        }
    }

    /**
     * The column names are not used; the text is run as in executeUpdate(String).
     */
    public int executeUpdate(String string, String[] strings) throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeUpdate");
        try {
            return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runUpdate(lorreVexConnectionBean, string);

        } catch (Exception ex) {
            hackLog.trace(ex);
            throw new SQLException(ex);
        }
    }

    public boolean execute(String sql) throws SQLException {
        hackLog.write(this.getClass().getName() + ".execute1 [" + sql + "]");
        lastResponse = null;

        // The REG prefix already covers REGISTER, so any statement beginning with those three
        // letters, in any case, lands in this branch.
        if ((sql.toUpperCase().startsWith("REGISTER")) ||
            (sql.toUpperCase().startsWith("REG"))) {
            // expect: register <username> <licensekey>
            if (lorreVexConnectionBean.isHeadless()) {
                // Splitting on single spaces puts the command word at index 0, the username at 1
                // and the key at 2, and any further tokens are ignored. For example, register
                // 'bob' "K1" stores bob and K1 once the quotes are stripped.
                ArrayList<String> args     = StringSplitter.split(sql, ' ');
                if (args.size() >= 3) {
                    String            username = args.get(1);
                    String            license  = args.get(2);

                    username = username.replaceAll("'", "").replaceAll("\"", "");
                    license  = license.replaceAll("'", "").replaceAll("\"", "");

                    new LorreVexProperties().setLicense(username, license);
                    // This runs only after setLicense returns. If storing the license throws, the
                    // reset is skipped.
                    ifaceInstantiator.resetTup();
                } else {
                    throw new SQLException("Usage2: register <username> <licensekey>");
                }
                // Headless registration produces no rows; lastResponse was cleared above, so
                // getResultSet returns null afterwards.
                return true;

            } else {
                // A null map from the dialog means no keys were entered. Nothing is stored and
                // false is returned.
                LinkedHashMap line     = TeDialogs.collectUserKeys();
                if (line != null) {
                    hackLog.write(this.getClass().getName() + ".execute1 username [" + line.get(TeDialogs.TEKEY_USER) + "]");
                    // The license value is masked here, while the username is logged as entered.
                    hackLog.write(this.getClass().getName() + ".execute1 license  [****]");
                    new LorreVexProperties().setLicense((String) line.get(TeDialogs.TEKEY_USER), (String) line.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.showWarning("Please restart SQL*Developer.");
                    return true;
                } else {
                    return false;
                }
            }

        } else if (sql.toUpperCase(Locale.ROOT).equalsIgnoreCase("SHOW VERSION")) {
           
            // Headless callers get a one-row result holding the version pair in place of a dialog.
            if (lorreVexConnectionBean.isHeadless()) {
                LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
                builder.makeRow();
                builder.addTuple("TE_VERSION",            "6.6");
                builder.addTuple("TE_UTIL_VERSION",       "<null>");
                // Storing the rows in lastResponse is what lets getResultSet return them after
                // execute returns true.
                lastResponse = builder.getRset();
                ((TeStaticArrayResultSet)lastResponse).setStatement(this);

            } else {
                // The dialog path leaves lastResponse null, yet still returns true.
                TeDialogs.showVersion(null);
            }
            return true;

        } else if (sql.toUpperCase(Locale.ROOT).equalsIgnoreCase("RESET")) {
            // Only SecurityAccessException is wrapped here; any other exception from reset
            // propagates unchanged.
            try {
                hackLog.write("resetting...");
                new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).reset(lorreVexConnectionBean);
                hackLog.write("...complete");
                return true;

            } catch (SecurityAccessException ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            }

        } else if ((sql.toUpperCase().startsWith("FUSION HELP")) ||
                   (sql.toUpperCase().startsWith("FDBC HELP"))) {
            hackLog.write("connection type [" + connectionType() + "]");
            // The command reference is returned as rows when headless and shown in a dialog
            // otherwise; both paths return true.
            if (lorreVexConnectionBean.isHeadless()) {
                LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
                builder.makeRow();
                builder.addTuple("Command Reference",    "");
                builder.addTuple("SHOW VERSION",         "Show the Fusion DB Conenction driver versions");
                builder.addTuple("SHOW LICENSE",         "Display your active registered license");
                builder.addTuple("REGISTER",             "Register your license");
                builder.addTuple("FDBC HELP",            "How you got here.  Shortcut FUSION HELP");
                builder.addTuple("",                     "");
                builder.addTuple("How To's",             "");
                builder.addTuple("MANAGE YOUR SUBSCRIPTION", "Go to https://www.driverportal.example and click on the 'Log In' in the menu");
                builder.addTuple("MANAGE YOUR PAYMENTS",     "Go to https://www.driverportal.example and click on the Strip icon in the menu");
                lastResponse = builder.getRset();
                ((TeStaticArrayResultSet)lastResponse).setStatement(this);

            } else {
                TeDialogs.showCommandReference(lorreVexConnectionBean);
            }
            return true;

        } else {
            return executeOther(sql);
        }
    }

    /**
     * The type of the connection this statement belongs to, as FDBC HELP logs it.
     */
    protected String connectionType() {
        return databaseConn.getType();
    }

    /**
     * What execute(String) does with text that is none of the driver's commands.
     */
    protected boolean executeOther(String sql) throws SQLException {
        // Any other text passed to this overload never reaches the server. Headless callers
        // get a usage error, and with a UI the license dialog opens instead, storing keys
        // without the restart notice shown by REGISTER.
        if (lorreVexConnectionBean.isHeadless()) {
            throw new SQLException("Usage1: register <username> <licensekey>");
        } else {
            LinkedHashMap line     = TeDialogs.collectUserKeys();
            if (line != null) {
                hackLog.write(this.getClass().getName() + ".execute1 username [" + line.get(TeDialogs.TEKEY_USER) + "]");
                hackLog.write(this.getClass().getName() + ".execute1 license  [****]");
                new LorreVexProperties().setLicense((String) line.get(TeDialogs.TEKEY_USER), (String) line.get(TeDialogs.TEKEY_LICENSE));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Unlike execute(String), this overload sends anything other than the two catalog aliases to
     * the server, and the int argument is not used.
     */
    public boolean execute(String sql, int aInt) throws SQLException {
        hackLog.write(this.getClass().getName() + ".execute2");
        lastResponse = null;

        if ((sql.equalsIgnoreCase("show databases")) || // default to SHOW CATALOG
            (sql.equalsIgnoreCase("select * from lorrevex_connections"))) {
            lastResponse = meta.getCatalogs(true);
            return true;

        } else {
            try {
                // The server's boolean is returned as is. lastResponse stays null, so getResultSet
                // yields null after this call.
                return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runExecute(lorreVexConnectionBean, sql);

            } catch (Exception ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            }
        }
    }

    /**
     * Same routing as execute(String, int); the index array is not used.
     */
    public boolean execute(String string, int[] ints) throws SQLException {
        hackLog.write(this.getClass().getName() + ".execute3");
        lastResponse = null;

        if ((string.equalsIgnoreCase("show databases")) || // default to SHOW CATALOG
            (string.equalsIgnoreCase("select * from lorrevex_connections"))) {
            lastResponse = meta.getCatalogs(true);
            return true;

        } else {
            try {
                return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runExecute(lorreVexConnectionBean, string);

            } catch (Exception ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            }
        }
    }

    /**
     * Same routing as execute(String, int); the name array is not used.
     */
    public boolean execute(String string, String[] strings) throws SQLException {
        hackLog.write(this.getClass().getName() + ".execute4");
        lastResponse = null;

        if ((string.equalsIgnoreCase("show databases")) || // default to SHOW CATALOG
            (string.equalsIgnoreCase("select * from lorrevex_connections"))) {
            lastResponse = meta.getCatalogs(true);
            return true;

        } else {
            try {
                return new ifaceInstantiator().makeLorreVexUtil(lorreVexConnectionBean.getHost()).runExecute(lorreVexConnectionBean, string);

            } catch (Exception ex) {
                hackLog.trace(ex);
                throw new SQLException(ex);
            }
        }
    }

    public void close() throws SQLException {
        hackLog.write(this.getClass().getName() + ".close");
        // Closing removes the last query's result file; the statement is marked closed only after
        // that.
        FileUtil.delete(resultFile);
        synchronized(isClosed) {
            this.isClosed = true;
        }
    }

    /**
     * No limits are tracked: the size, row, timeout and fetch getters report 0, and their setters
     * only log.
     */
    public int getMaxFieldSize() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getMaxFieldSize");
        return 0;
    }

    public void setMaxFieldSize(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setMaxFieldSize");
    }

    public int getMaxRows() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getMaxRows");
        return 0;
    }

    public void setMaxRows(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setMaxRows");
    }

    public void setEscapeProcessing(boolean b) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setEscapeProcessing (" + (b ? "on" : "off") + ")");
        this.escapeProcessing = b;
    }

    public int getQueryTimeout() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getQueryTimeout");
        return 0;
    }

    public void setQueryTimeout(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setQueryTimeout");
    }

    public void cancel() throws SQLException {
        hackLog.write(this.getClass().getName() + ".cancel");
    }

    /**
     * No warnings are collected, so there is never anything to clear.
     */
    public SQLWarning getWarnings() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getWarnings");
        return null;
    }

    public void clearWarnings() throws SQLException {
        hackLog.write(this.getClass().getName() + ".clearWarnings");
    }

    public void setCursorName(String string) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setCursorName");
    }

    public ResultSet getResultSet() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getResultSet");

        return lastResponse;
    }

    /**
     * Update counts are not kept, so -1 (no count) is reported even after executeUpdate returned
     * a number.
     */
    public int getUpdateCount() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getUpdateCount");
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getMoreResults");
        return false;
    }

    public void setFetchDirection(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setFetchDirection");
    }

    public int getFetchDirection() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getFetchDirection");
        return 0;
    }

    public void setFetchSize(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setFetchSize");
    }

    public int getFetchSize() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getFetchSize");
        return 0;
    }

    public int getResultSetConcurrency() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getResultSetConcurrency");
        return 0;
    }

    public int getResultSetType() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getResultSetType");
        return 0;
    }

    /**
     * Batched statements are not kept, and executeBatch runs nothing, returning an empty array.
     */
    public void addBatch(String string) throws SQLException {
        hackLog.write(this.getClass().getName() + ".addBatch");
    }

    public void clearBatch() throws SQLException {
        hackLog.write(this.getClass().getName() + ".clearBatch");
    }

    public int[] executeBatch() throws SQLException {
        hackLog.write(this.getClass().getName() + ".executeBatch");
        return new int[0];
    }

    public TeConnection getConnection() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getConnection");
        return null;
    }

    public boolean getMoreResults(int i) throws SQLException {
        hackLog.write(this.getClass().getName() + ".getMoreResults");
        return getMoreResults();
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getGeneratedKeys");
        return null;
    }

    public int getResultSetHoldability() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getResultSetHoldability");
        return 0;
    }

    /**
     * The flag starts false in the constructor and becomes true only in close.
     */
    public boolean isClosed() throws SQLException {
        hackLog.write(this.getClass().getName() + ".isClosed");
        return isClosed;
    }

    public void setPoolable(boolean b) throws SQLException {
        hackLog.write(this.getClass().getName() + ".setPoolable");
    }

    public boolean isPoolable() throws SQLException {
        hackLog.write(this.getClass().getName() + ".isPoolable");
        return false;
    }

    public void closeOnCompletion() throws SQLException {
        hackLog.write(this.getClass().getName() + ".closeOnCompletion");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        hackLog.write(this.getClass().getName() + ".isCloseOnCompletion");
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        hackLog.write(this.getClass().getName() + ".unwrap");
        return null;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        hackLog.write(this.getClass().getName() + ".isWrapperFor");
        return false;
    }
}
