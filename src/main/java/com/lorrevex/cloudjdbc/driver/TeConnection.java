/*
 * Implements the JDBC Connection interface on top of a ConnectionBean that ifaceInstantiator
 * builds from the host, port, user, password and cloud arguments. Both constructors build the
 * bean, mark the connection open, create one TeDatabaseMetaData from the bean and resolve an
 * account code from the host. The second constructor also copies certificate settings from a
 * Configuration into the bean. Statements receive the shared metadata and bean, and prepared
 * statements also receive the Configuration. close marks the connection closed and hands the bean
 * to a LorreVexUtil for its host, while transaction, catalog, warning and savepoint calls mostly
 * just log and return fixed values.
 */
package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.iface.HostUtils;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class TeConnection implements Connection {
	
	/**
	 * Indicates if this connection is closed or not
	 */
	private Boolean isClosed = true;
	/**
	 * List of properties provided by the client.
	 * During construction we provide a holds place for these properties
	 * in case the client application tries to interrogate
	 * the connection for the list of properties it used to 
	 * connect.
	 */
	private Properties clientProperties = new Properties();
	/**
	 * Meta data instance that we use to respond to client calls to 
	 * the connections meta data.
	 * During construction of this class, this holds the place for the meta data
	 * which is a way for the client to ask about different elements about the database.
	 */
	private TeDatabaseMetaData m_metaData;
	/**
	 * Currently select schema for this connection
	 * @see setSchema
	 */
	private String schema = null;
	/**
	 * Driver properties; not populated by this class.
	 */
	@SuppressWarnings("unused")
	private LorreVexProperties tup = null;
	/**
	 * The connection element that contains all the information associated to this specific 
	 * live (open) connection.
	 */
	private ConnectionBean tcb = null;
	
	/**
	 * Filled by both constructors from HostUtils.resolveCloudAccount(host) and then written to the
	 * log.
	 */
	public String accountCode = "";
	/**
	 * Set and read only through setLimited and isLimited; nothing else in this class consults it.
	 */
	private boolean islimited = false;
	/**
	 * The default "headless" is not pushed to the bean, which keeps whatever makeConnectionBean
	 * gave it until setType is called.
	 */
	private String type = "headless"; // or normal
	
	/**
	 * Remains null with the five-argument constructor, and every prepareStatement overload passes
	 * it on as is.
	 */
	public Configuration configuration = null;
	
	private String pubCert = null;
	private String fingerprint = null;
	private String privCert = null;
	
	/**
	 * Create a local representation of the connection to enable communication
	 * with the cloud services which will provide access to the database.
	 * @throws SQLException should any errors occur during the setup of this connection.
	 */
	public TeConnection(String host,String port,String cloud,String user,String pass) throws SQLException {
		hackLog.write(this.getClass().getName());
		this.tup = tup;
		// The bean factory takes user and password before cloud, unlike this constructor's
		// parameter order, so the arguments are reordered here; keep that order when editing
		// either call.
		this.tcb = new ifaceInstantiator().makeConnectionBean(host, port, user, pass, cloud);
		resolveCatalog();
		// The connection is marked open only once the bean exists; if makeConnectionBean throws,
		// construction fails and no open connection is returned.
		synchronized (isClosed) {
			isClosed = false;
			
		}
		// One metadata object per connection, built from the same bean that statements later use.
		m_metaData = new TeDatabaseMetaData(this.tcb);
		this.accountCode = HostUtils.resolveCloudAccount(host);
hackLog.write(this.getClass().getName() + " : " + this.accountCode);
	}
	/**
	 * Create a local representation of the connection to enable communication
	 * with the cloud services which will provide access to the database.
	 * @throws SQLException should any errors occur during the setup of this connection.
	 */
	public TeConnection(String host,String port,String cloud,String user,String pass, Configuration configuration) throws SQLException {
		hackLog.write(this.getClass().getName());
		this.configuration = configuration;
		this.tup = tup;
		this.tcb = new ifaceInstantiator().makeConnectionBean(host, port, user, pass, cloud);
		resolveCatalog();
		synchronized (isClosed) {
			isClosed = false;
			
		}
		m_metaData = new TeDatabaseMetaData(this.tcb);
		this.accountCode = HostUtils.resolveCloudAccount(host);
		// Both branches read this.configuration, so this constructor needs a non-null one. With a
		// cloud name, certificates come from an otheraccounts entry whose shortname equals it
		// ignoring case. The loop does not stop at a match, so the last matching entry wins: cloud
		// "east" with entries "West" then "EAST" takes all four values from the second. With no
		// match, the bean's certificate settings are left untouched.
		if(StringUtil.isValid(cloud)) {
			// look to see if we have accounts
			for(Configuration cc : this.configuration.getChildren("otheraccounts")) {
				if(cloud.equalsIgnoreCase(cc.getChild("shortname").getValue())) {
					this.tcb.setPubCert(cc.getChild("pubcert").getValue());
					this.tcb.setFingerprint(cc.getChild("fingerprint").getValue());
					this.tcb.setPrivCert(cc.getChild("privcert").getValue());
					this.tcb.setCertUUID(cc.getChild("certUUID").getValue());
				}
			}
			
		} else {
			// Without a cloud name, the top-level pubcert child decides whether all four
			// certificate values are copied; fingerprint, privcert and certUUID are read only when
			// pubcert is present.
			if(this.configuration.hasChild("pubcert")) {
				hackLog.write(this.getClass().getName()+" : set certificates");
				this.tcb.setPubCert(this.configuration.getChild("pubcert").getValue());
				this.tcb.setFingerprint(this.configuration.getChild("fingerprint").getValue());
				this.tcb.setPrivCert(this.configuration.getChild("privcert").getValue());
				hackLog.write(this.getClass().getName()+" : get cert uuid");
				this.tcb.setCertUUID(this.configuration.getChild("certUUID").getValue());
				hackLog.write(this.getClass().getName()+" : done");
			}
		}

		hackLog.write(this.getClass().getName() + " : " + this.accountCode);
	}
	public void setPubCert(String cert) {
		this.pubCert = cert;
	}
	public void setFingerprint(String fingerprint) {
		this.fingerprint = fingerprint;
	}
	public void setPrivCert(String cert) {
		this.privCert = cert;
	}
	public void setLimited(boolean cl) {
		this.islimited = cl;
	}
	/**
	 * Any value other than "headless" in any letter case, null included, turns the bean's headless
	 * flag off; the raw string is kept for getType.
	 */
	public void setType(String type) {
		if("headless".equalsIgnoreCase(type)) {
			this.tcb.setHeadless(true);
		} else {
			this.tcb.setHeadless(false);
		}
		this.type = type;
	}
	public String getType() {
		return this.type;
	}
	public boolean isLimited() {
		return this.islimited;
	}
	@Override
	public void close() throws SQLException {
		hackLog.write(this.getClass().getName() + ".close");
		// The flag flips before the remote close, so isClosed() reports true even when
		// lorreVex.close throws.
		synchronized (isClosed) {
			isClosed = true;
			
		}
		// A new LorreVexUtil is created for the bean's host on each call rather than kept from
		// construction.
		LorreVexUtil lorreVex = new ifaceInstantiator().makeLorreVexUtil(this.tcb.getHost());
		lorreVex.close(this.tcb);
		
	}
	/**
	 * Catalog resolution hook; currently does nothing.
	 */
	private void resolveCatalog() throws SQLException {
	}

	@Override
	public Statement createStatement() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement");
		// Passes this connection, together with the shared metadata and bean, so the statement can
		// refer back to it.
		return new TeStatement(m_metaData, this.tcb,this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement1");
		return null;
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStatement2");
		return null;
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		// Every prepareStatement overload ignores its extra arguments (result set type,
		// concurrency, holdability, generated keys, column lists). Each builds the same
		// TePreparedStatement from the SQL, metadata, bean and configuration.
		return new TePreparedStatement(this.m_metaData, this.tcb, sql, this.configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		return new TePreparedStatement(this.m_metaData, this.tcb, sql,this.configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		return new TePreparedStatement(this.m_metaData, this.tcb, sql, this.configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		return new TePreparedStatement(this.m_metaData, this.tcb, sql, this.configuration);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		return new TePreparedStatement(this.m_metaData, this.tcb, sql, this.configuration);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		// Only this one-argument form throws; the overloads taking result set options return a
		// TeCallableStatement that is not given the SQL.
		throw new SQLException("Unsuppored");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		hackLog.write(this.getClass().getName() + ".nativeSQL");
		// The SQL is returned unchanged; no translation happens at this layer.
		return sql;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		// setAutoCommit, commit and rollback only log, and getAutoCommit answers false whatever
		// was set.
		hackLog.write(this.getClass().getName() + ".setAutoCommit1");
		
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getAutoCommit2");
		return false;
	}

	@Override
	public void commit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".commit");
		
	}

	@Override
	public void rollback() throws SQLException {
		hackLog.write(this.getClass().getName() + ".rollback");
		
	}

	@Override
	public boolean isClosed() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isClosed");
		// Logs the answer as yes or no before returning it, so close-state checks show up in the
		// trace.
		hackLog.write("answer is " + (isClosed ? "yes" : "no"));
		return this.isClosed;
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		// Returns the single instance shared with every statement, not a new one per call.
		return this.m_metaData;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setReadOnly");
		
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isReadOnly");
		// Reports read-only regardless of setReadOnly, which only logs.
		return true;
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setCatalog1");
		
	}

	@Override
	public String getCatalog() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getCatalog");
		// The catalog is always reported as empty, and setCatalog ignores its argument.
		return "";
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTransactionIsolation1");
		
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTransactionIsolation2");
		// setTransactionIsolation does not change this answer.
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getWarnings");
		return null;
	}

	@Override
	public void clearWarnings() throws SQLException {
		hackLog.write(this.getClass().getName() + ".clearWarnings");
		
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareStatement");
		return new TePreparedStatement(this.m_metaData, this.tcb, sql, this.configuration);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		return new TeCallableStatement();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTypeMap");
		// A new empty map on each call, so entries a caller adds are not kept; setTypeMap ignores
		// its argument.
		return new HashMap<String,Class<?>>();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setTypeMap");
		
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setHoldability");
		
	}

	@Override
	public int getHoldability() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getHoldability");
		return 0;
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");
		// Both setSavepoint forms return a new TeSavepoint and drop any name; rollback(Savepoint)
		// and releaseSavepoint only log.
		return new TeSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSavepoint");
		return new TeSavepoint();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		hackLog.write(this.getClass().getName() + ".Savepoint");
		
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		hackLog.write(this.getClass().getName() + ".releaseSavepoint");
		
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".prepareCall");
		return new TeCallableStatement();
	}

	@Override
	public Clob createClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createClob");
		return null;
	}

	@Override
	public Blob createBlob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createBlob");
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createNClob");
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		hackLog.write(this.getClass().getName() + ".createSQLXML");
		return new TeSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isValid");
		// Answers true without using the timeout or checking the closed flag.
		return true;
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		hackLog.write(this.getClass().getName() + ".setClientInfo");
		
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		hackLog.write(this.getClass().getName() + ".setClientInfo");
		// Keeps the caller's object by reference instead of merging into it, so later changes the
		// caller makes to it show through getClientInfo().
		this.clientProperties = properties;
		
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");
		// Ignores name and returns the text form of the whole set, for example {a=1} for a set
		// holding only a=1. The two-argument setClientInfo never adds to this set.
		return this.clientProperties.toString();
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfo");
		return this.clientProperties;
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createArrayOf");
		throw new SQLException("Not suppored");
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		hackLog.write(this.getClass().getName() + ".createStruct");
		throw new SQLException("Not suppored");
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setSchema");
		// Stored only on this object and null until first set; the shown code does not pass it to
		// the bean or the metadata.
		this.schema = schema;
		
	}

	@Override
	public String getSchema() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSchema");
		return this.schema;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		hackLog.write(this.getClass().getName() + ".abort");
		
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		hackLog.write(this.getClass().getName() + ".setNetworkTimeout");
		
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getNetworkTimeout");
		// Zero, which JDBC reads as no timeout; setNetworkTimeout does not change it.
		return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".unwrap");
		try {
			// Class.cast succeeds when this object is an instance of iface, so
			// unwrap(Connection.class) returns this. Any other type turns the ClassCastException
			// into an SQLException naming the class, such as "Unable to unwrap to class
			// java.lang.String".
			return iface.cast(this);
		}catch(ClassCastException cce) {
			throw new SQLException("Unable to unwrap to " + iface.toString());
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isWrapperFor");
		// Answers true exactly when unwrap would succeed, since both test whether this is an
		// instance of iface.
		return iface.isInstance(this);
	}

}
