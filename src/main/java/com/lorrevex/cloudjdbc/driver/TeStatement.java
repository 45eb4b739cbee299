package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.sql.SQLException;
import java.util.Locale;

/**
 * The Statement of a licensed connection (TeConnection): teRegisteringStatement's queries, updates
 * and commands (REGISTER, SHOW VERSION, RESET, FDBC HELP), except that execute(String) answers
 * SHOW LICENSE and runs any other text, and getConnection gives the connection.
 */
public class TeStatement extends teRegisteringStatement {
    /**
     * This is null when TePreparedStatement builds the statement, so getConnection returns null
     * for it.
     */
    private TeConnection            databaseConn;
    /**
     * -1 is the JDBC value for "no update count".
     */
    private int                     updateCount           = -1;

    public TeStatement(TeDatabaseMetaData meta, ConnectionBean lorreVexConnectionBean, TeConnection databaseConn) {
        super(meta, lorreVexConnectionBean, null);
        this.databaseConn = databaseConn;
    }

    public boolean execute(String sql) throws SQLException {
        // The count is reset before every run, so a count from an earlier change is not reported
        // after a query or command.
        updateCount  = -1;
        return super.execute(sql);
    }

    protected String connectionType() {
        return databaseConn.getType();
    }

    protected boolean executeOther(String sql) throws SQLException {
        // SHOW LICENSE gives the registered user and licence id: a row when headless, else a dialog.
        if (sql.equalsIgnoreCase("SHOW LICENSE")) {
            if (lorreVexConnectionBean.isHeadless()) {
                LorreVexResultSetBuilder builder = new LorreVexResultSetBuilder();
                builder.makeRow();
                builder.addTuple("USER_NAME",  ifaceInstantiator.getUser());
                builder.addTuple("LICENSE_ID", ifaceInstantiator.getLicense());
                lastResponse = builder.getRset();
                ((TeStaticArrayResultSet)lastResponse).setStatement(this);
            } else {
                TeDialogs.showLicense(lorreVexConnectionBean);
            }
            return true;
        }
        // Any other text is run: a change gives its count to getUpdateCount, anything else its
        // rows to getResultSet.
        if (sql.trim().toUpperCase(Locale.ROOT).matches("(?s)(INSERT|UPDATE|DELETE|MERGE)\\b.*")) {
            updateCount = executeUpdate(sql);
            return false;
        }
        lastResponse = executeQuery(sql);
        return true;
    }

    /**
     * The count of a change run by execute(String); -1 when the last result was rows, or none is
     * left.
     */
    public int getUpdateCount() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getUpdateCount");
        return updateCount;
    }

    public boolean getMoreResults() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getMoreResults");
        // A run leaves one result at most, so after this call neither rows nor a count remain, and
        // the answer is always false.
        lastResponse = null;
        updateCount  = -1;
        return false;
    }

    public TeConnection getConnection() throws SQLException {
        hackLog.write(this.getClass().getName() + ".getConnection");
        return databaseConn;
    }
}
