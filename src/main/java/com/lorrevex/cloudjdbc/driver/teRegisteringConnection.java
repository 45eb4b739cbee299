/*
 * Implements java.sql.Connection so that a plain statement comes from createStatement, which hands
 * this connection, its ConnectionBean and the TeDatabaseMetaData built on that bean to
 * teRegisteringStatement. The constructor records the connection arguments, marks the connection
 * open, builds the bean and metadata, and resolves an account code from the host. setType sets the
 * bean's headless flag and also gates prepareCall(String) and most prepareStatement overloads.
 * Those end in an SQLException, either at once for a headless type or after TeDialogs has had a
 * chance to collect and store a user and license. Transaction, read-only, catalog and timeout
 * calls mostly log and return fixed values, while schema and client properties are kept in fields.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.iface.HostUtils;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Each overridden Connection method except getMetaData first passes the class name plus a suffix
 * to hackLog.write. Suffixes are shared: all six prepareStatement overloads write
 * ".prepareStatement" and the three prepareCall overloads write ".prepareCall", so log lines alone
 * don't tell the overloads apart.
 */
public class teRegisteringConnection implements Connection{
        /**
         * Open/closed flag: true until the constructor reaches its setup, then set back to true by
         * close; only the constructor sets it to false.
         */
        private Boolean isClosed=true;
        /**
         * Starts as an empty Properties and is replaced as a whole by setClientInfo(Properties);
         * the name/value overload leaves it alone.
         */
        private Properties clientProperties=new Properties();
        /**
         * Stays null until setSchema is called, so getSchema returns null on a fresh connection.
         */
        private String schema=null;
        /**
         * Built once per connection; getMetaData returns this same object and createStatement
         * passes it to each statement.
         */
        private TeDatabaseMetaData metaData;
        /**
         * The same bean instance is given to the metadata object and to every statement from
         * createStatement, and setType changes its headless flag.
         */
        private ConnectionBean lorreVexConnectionBean=null;
        /**
         * Set by the constructor from HostUtils.resolveCloudAccount(host).
         */
        public String accountCode="";
        /**
         * Defaults to false; within this class only isLimited reads it.
         */
        private boolean islimited=false;
        /**
         * Starts as "headless", so prepare calls fail without a dialog until setType picks another
         * value. The constructor does not pass this default to lorreVexConnectionBean.
         */
        private String type="headless";
        
        /**
         * Holds the constructor arguments under the keys host, port, catalog, user and pass, and
         * iterates in that insertion order.
         */
        private LinkedHashMap<String,String> parms=new LinkedHashMap<String,String>();
        
	/**
	 * The bean is created before TeDatabaseMetaData because the metadata takes the bean as its
	 * argument. The account code is resolved last, after the connection is already marked open.
	 */
	public teRegisteringConnection(String host, String port, String catalog,
			String user, String pass) throws SQLException {
        hackLog.write(this.getClass().getName());
        parms.put("host", host);
        parms.put("port", port);
        parms.put("catalog", catalog);
        parms.put("user",user);
        parms.put("pass", pass);        
                
        synchronized(isClosed){
            isClosed=false;
        }
        
        lorreVexConnectionBean=new ConnectionBean();
        metaData=new TeDatabaseMetaData(lorreVexConnectionBean);
        accountCode=HostUtils.resolveCloudAccount(host);
        }

        public void setLimited(boolean bb){
            this.islimited=bb;
        }
        public boolean isLimited(){
            return this.islimited;
        }
        
        /**
         * Any value other than a case-insensitive "headless" clears the bean's flag, and null does
         * too, because equalsIgnoreCase on the literal returns false for null. For example,
         * setType("HeadLess") sets the flag true, and getType later returns "HeadLess" exactly as
         * given.
         */
        public void setType(String type){
            if("headless".equalsIgnoreCase(type)){
                this.lorreVexConnectionBean.setHeadless(true);
            } else {
                this.lorreVexConnectionBean.setHeadless(false);
            }
            this.type=type;
        }
        /**
         * Returns the raw string from setType, so it may differ in case from "headless" even when
         * the prepare methods treat it as headless.
         */
        public String getType(){
            return this.type;
        }
        
	@Override
	public void close() throws SQLException {
            hackLog.write(this.getClass().getName()+".close");
            synchronized(isClosed){
                isClosed=true;
            }
	}
        
        
        private void resolveCatalog()throws SQLException{
        }
        
	@Override
	public Statement createStatement() throws SQLException {
            hackLog.write(this.getClass().getName()+".createStatement");
            // Returns a new statement on each call; all of them share this connection's metaData
            // and bean.
            return new teRegisteringStatement(metaData,lorreVexConnectionBean,this);
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency) throws SQLException {
            hackLog.write(this.getClass().getName()+".createStatement1");
            return null;
	}

	@Override
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".createStatement2");
            return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
            // The match ignores case, so a type of "HEADLESS" takes this branch too, and no dialog
            // is shown.
            if("headless".equalsIgnoreCase(getType())){
                throw new SQLException("You must register a Fusion DB Connect license to proceed.");
            }
                // For any other type, TeDialogs.collectUserKeys supplies the user and license. A
                // null map falls through to the license error at the end.
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    // The username is logged as given, but the license is written only as a fixed
                    // mask, so the key itself never goes to the log.
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    // Both values are read with the TeDialogs key constants, so a map lacking
                    // either key passes null for that argument to setLicense.
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    // The reboot request follows setLicense so the license is already stored
                    // before the restart message is thrown; even then no statement is returned.
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");

                } 
                throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
            // Same outcome as prepareStatement(String), written as an empty headless branch
            // followed by a shared final throw.
            if("headless".equalsIgnoreCase(getType())){
                // headless connections go straight to the license error below
            } else {
                // Repeats the collect, store, reboot and throw sequence, so a change to this flow
                // has to be made in each of the five prepareStatement copies and in
                // prepareCall(String).
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");
                }
            }
            // Reached for a headless type or when no keys came back; the sql argument plays no
            // part in any path.
            throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
           if("headless".equalsIgnoreCase(getType())){
                // headless connections go straight to the license error below
            } else {
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");
                }
            }
            throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
            if("headless".equalsIgnoreCase(getType())){
                // headless connections go straight to the license error below
            } else {
                // columnIndexes is not read, so a null or empty array gives the same result.
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");
                }
            }
            throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
            if("headless".equalsIgnoreCase(getType())){
                // headless connections go straight to the license error below
            } else {
                // columnNames is not read either, so null or duplicate names change nothing.
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");
                }
            }
            throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareCall");
            if("headless".equalsIgnoreCase(getType())){
                // headless connections go straight to the license error below
            } else {
                // Uses the same dialog path and messages as the prepareStatement overloads.
                LinkedHashMap<String,String> keys=TeDialogs.collectUserKeys();
                if(keys!=null){
                    hackLog.write(this.getClass().getName()+".execute1 username ["+keys.get(TeDialogs.TEKEY_USER)+"]");
                    hackLog.write(this.getClass().getName()+".execute1 license  [****]");
                    LorreVexProperties tep=new LorreVexProperties();
                    tep.setLicense(keys.get(TeDialogs.TEKEY_USER),keys.get(TeDialogs.TEKEY_LICENSE));
                    TeDialogs.requestReboot();
                    throw new SQLException("Please restart SQL*Developer to continue.");
                }
            }
            throw new SQLException("You must register a Fusion DB Connect license to proceed.");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
            hackLog.write(this.getClass().getName()+".nativeSQL");
            // Returns the text unchanged with no translation, so null comes back as null.
            return sql;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
            hackLog.write(this.getClass().getName()+".setAutoCommit1");
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
            hackLog.write(this.getClass().getName()+".getAutoCommit2");
            // Always false, and since setAutoCommit stores nothing, setAutoCommit(true) does not
            // change this answer.
            return false;
	}

	@Override
	public void commit() throws SQLException {
            hackLog.write(this.getClass().getName()+".commit");
	}

	@Override
	public void rollback() throws SQLException {
            hackLog.write(this.getClass().getName()+".rollback");
	}

	@Override
	public boolean isClosed() throws SQLException {
            hackLog.write(this.getClass().getName()+".isClosed");
            // Writes a second line, "answer is yes" or "answer is no", that shows the flag at the
            // moment of the call.
            hackLog.write("answer is "+(isClosed?"yes":"no"));
            return isClosed;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
            // Returns the instance built in the constructor, including after close, and logs
            // nothing.
            return metaData;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
            hackLog.write(this.getClass().getName()+".setReadOnly");
	}

	@Override
	public boolean isReadOnly() throws SQLException {
            hackLog.write(this.getClass().getName()+".isReadOnly");
            // Always true, because setReadOnly keeps nothing, so even setReadOnly(false) leaves
            // this answer unchanged.
            return true;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
            hackLog.write(this.getClass().getName()+".setCatalog1");
	}

	@Override
	public String getCatalog() throws SQLException {
            hackLog.write(this.getClass().getName()+".getCatalog");
            // Returns an empty string, even though the constructor's catalog argument is kept in
            // parms.
            return "";
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
            hackLog.write(this.getClass().getName()+".setTransactionIsolation1");
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
            hackLog.write(this.getClass().getName()+".getTransactionIsolation2");
            // Always TRANSACTION_NONE, whatever level was set.
            return Connection.TRANSACTION_NONE;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
            hackLog.write(this.getClass().getName()+".getWarnings");
            return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
            hackLog.write(this.getClass().getName()+".clearWarnings");
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareStatement");
            return null;
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareCall");
            // The TeCallableStatement is built with no arguments, so it is not handed this
            // connection or its bean.
            return new TeCallableStatement();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
            hackLog.write(this.getClass().getName()+".getTypeMap");
            // A new empty map on each call, and setTypeMap keeps nothing, so entries a caller adds
            // are not seen by later calls.
            return new HashMap<String,Class<?>>();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
            hackLog.write(this.getClass().getName()+".setTypeMap");
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
            hackLog.write(this.getClass().getName()+".setHoldability");
	}

	@Override
	public int getHoldability() throws SQLException {
            hackLog.write(this.getClass().getName()+".getHoldability");
            return 0;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
            hackLog.write(this.getClass().getName()+".setSavepoint");
            // Each call makes a new TeSavepoint; the named overload below ignores its name in the
            // same way.
            return new TeSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
            hackLog.write(this.getClass().getName()+".setSavepoint");
            return new TeSavepoint();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
            hackLog.write(this.getClass().getName()+".Savepoint");
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
            hackLog.write(this.getClass().getName()+".releaseSavepoint");
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
            hackLog.write(this.getClass().getName()+".prepareCall");
            return new TeCallableStatement();
	}


	@Override
	public Clob createClob() throws SQLException {
            hackLog.write(this.getClass().getName()+".createClob");
            return null;
	}

	@Override
	public Blob createBlob() throws SQLException {
            hackLog.write(this.getClass().getName()+".createBlob");
            return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
            hackLog.write(this.getClass().getName()+".createNClob");
            return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
            hackLog.write(this.getClass().getName()+".createSQLXML");
            // The TeSQLXML is constructed with no arguments, so it is not handed this connection
            // or its bean.
            return new TeSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
            hackLog.write(this.getClass().getName()+".isValid");
            // Answers true whatever the timeout and whether or not close has been called.
            return true;
	}

	@Override
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
            // The name and value are not stored; only setClientInfo(Properties) changes what
            // getClientInfo returns.
            hackLog.write(this.getClass().getName()+".setClientInfo");
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
            hackLog.write(this.getClass().getName()+".setClientInfo");
            // Keeps the caller's object itself, so later edits by the caller show up through
            // getClientInfo(). After a null argument, getClientInfo(String) throws
            // NullPointerException when it calls toString.
            clientProperties=properties;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
            hackLog.write(this.getClass().getName()+".getClientInfo");
            // The name is not used, and the whole set is returned in Properties' text form. For
            // example, after setClientInfo with ApplicationName=x, getClientInfo("anything")
            // returns "{ApplicationName=x}".
            return clientProperties.toString();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
            hackLog.write(this.getClass().getName()+".getClientInfo");
            return clientProperties;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
            hackLog.write(this.getClass().getName()+".createArrayOf");
            // Thrown for every type name and element array, including empty ones.
            throw new SQLException("Not suppored");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
            hackLog.write(this.getClass().getName()+".createStruct");
            throw new SQLException("Not suppored");

	}

	@Override
	public void setSchema(String schema) throws SQLException {
            hackLog.write(this.getClass().getName()+".setSchema");
            // Stored as given, with no check against a server; getSchema hands back this exact
            // value.
            this.schema=schema;
	}

	@Override
	public String getSchema() throws SQLException {
            hackLog.write(this.getClass().getName()+".getSchema");
            return this.schema;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
            // Only logs; the closed flag stays as it was, so isClosed() still reports the earlier
            // state.
            hackLog.write(this.getClass().getName()+".abort");
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
            hackLog.write(this.getClass().getName()+".setNetworkTimeout");
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
            hackLog.write(this.getClass().getName()+".getNetworkTimeout");
            // Always 0, since setNetworkTimeout keeps neither the executor nor the milliseconds.
            return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
            hackLog.write(this.getClass().getName()+".unwrap");
            try {
                // Class.cast succeeds whenever this object is an instance of iface. For example,
                // Connection.class or teRegisteringConnection.class returns this, while
                // String.class raises ClassCastException, which is rethrown as an SQLException
                // naming that class.
                return iface.cast(this);
            } catch(ClassCastException cce){
                throw new SQLException("Unable to unwrap to "+iface.toString());
            }
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
            hackLog.write(this.getClass().getName()+".isWrapperFor");
            // Uses the same instance test as unwrap, so isWrapperFor returns true exactly when
            // unwrap would return this rather than throw.
            return iface.isInstance(this);
	}



}
