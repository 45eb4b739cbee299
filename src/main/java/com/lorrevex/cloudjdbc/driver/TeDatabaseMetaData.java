package com.lorrevex.cloudjdbc.driver;

import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.oracle.SaasCatalog;
import com.lorrevex.cloudjdbc.oracle.SaasCatalogEntry;
import com.lorrevex.cloudjdbc.util.ConnectionBean;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The connection's meta data. The catalogs are the BI Publisher catalog under /Custom on the
 * connection's host; the other questions get fixed answers (empty lists, false, 0).
 */
public class TeDatabaseMetaData implements DatabaseMetaData {

	/**
	 * Only the constructor assigns this field. getURL, getUserName and getCatalogs read it on each
	 * call, so a null bean is accepted at construction and fails only when one of those three
	 * runs.
	 */
	private ConnectionBean lorreVexConnectionBean = null;

	public TeDatabaseMetaData(ConnectionBean lorreVexConnectionBean) {
		// Writes the class name once for each instance created.
		hackLog.write(this.getClass().getName());
		this.lorreVexConnectionBean = lorreVexConnectionBean;
	}

	/**
	 * One TABLE_CAT row per catalog entry under /Custom, with the entries inside its folders when
	 * recurse is set. A catalog that cannot be read gives no rows.
	 */
	public ResultSet getCatalogs(boolean recurse) throws SQLException {
		// This overload is not part of DatabaseMetaData, so only callers holding this class's own
		// type can pass recurse as true.
		hackLog.write(this.getClass().getName() + ".getCatalogs " + recurse);
		ArrayList<String> columns = new ArrayList<String>();
		// TABLE_CAT is the one column JDBC defines for getCatalogs, so generic tools can read the
		// paths by that name.
		columns.add("TABLE_CAT");
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// A new SaasCatalog is built on every call, so no listing is kept between calls here. The
		// root path is fixed; a caller cannot choose another root through this method.
		addCatalogRows(rows, new SaasCatalog(lorreVexConnectionBean).getCatalog("/Custom", recurse));
		return new TeStaticArrayResultSet(columns, rows);
	}

	/**
	 * Appends in place to the caller's list, each entry before its own children, so the order is
	 * depth first. An entry A holding A1 and A2, followed by a sibling B, gives the rows A, A1,
	 * A2, B. A null list, at the top or as any entry's children, adds nothing, so a leaf may
	 * report null children. The recursion depth equals the depth of folders returned.
	 */
	private void addCatalogRows(ArrayList<String[]> rows, ArrayList<SaasCatalogEntry> entries) {
		if (entries == null) {
			return;
		}
		for (SaasCatalogEntry entry : entries) {
			rows.add(new String[] { entry.getAbsolutePath() });
			addCatalogRows(rows, entry.getChildren());
		}
	}

	@Override
	public ResultSet getCatalogs() throws SQLException {
		// The standard entry point always passes false, so callers through the interface get only
		// what getCatalog returns without recursion.
		return getCatalogs(false);
	}

	// the answer to the lists this driver does not keep
	private ResultSet empty() {
		// Each call builds a fresh result with no columns and no rows, not the column set the
		// interface describes for each list. Callers should rely only on it having no rows, since
		// no column names are defined. Because every result is new, closing or moving through one
		// does not touch another caller's.
		return new TeStaticArrayResultSet(new ArrayList<String>(), new ArrayList<String[]>());
	}

	@Override
	public String getDatabaseProductName() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDatabaseProductName");
		// A fixed product name; it depends neither on the host nor on anything the server sends.
		return "Oracle";
	}

	@Override
	public String getDriverName() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDriverName");
		return "com.lorrevex.cloudjdbc.LorreVexSaaSDriver";
	}

	@Override
	public String getDriverVersion() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDriverVersion");
		return "6.6";
	}

	/**
	 * The numeric driver version is fixed apart from the string returned by getDriverVersion;
	 * changing one does not change the other.
	 */
	@Override
	public int getDriverMajorVersion() {
		return 8;
	}

	@Override
	public int getDriverMinorVersion() {
		return 0;
	}

	@Override
	public int getJDBCMajorVersion() throws SQLException {
		// Together with the minor version below, this reports JDBC 4.2.
		return 4;
	}

	@Override
	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	@Override
	public String getURL() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getURL");
		// Built from the bean's host on each call, not kept from when the connection was opened. A
		// host of h gives "jdbc:twoewes:saas:@h".
		return "jdbc:twoewes:saas:@" + lorreVexConnectionBean.getHost();
	}

	@Override
	public String getUserName() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getUserName");
		return lorreVexConnectionBean.getUser();
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isReadOnly");
		// Every update, batch, savepoint and transaction question below answers false, in line
		// with this.
		return true;
	}

	@Override
	public String getIdentifierQuoteString() throws SQLException {
		// Callers quote identifiers with a double quote, while every identifier case question
		// below still answers false.
		return "\"";
	}

	@Override
	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	@Override
	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	@Override
	public boolean allProceduresAreCallable() throws SQLException {
		hackLog.write(this.getClass().getName() + ".allProceduresAreCallable");
		return false;
	}

	@Override
	public boolean allTablesAreSelectable() throws SQLException {
		hackLog.write(this.getClass().getName() + ".allTablesAreSelectable");
		return false;
	}

	@Override
	public boolean nullsAreSortedHigh() throws SQLException {
		hackLog.write(this.getClass().getName() + ".nullsAreSortedHigh");
		// None of the four null ordering answers is true, so no placement of nulls in sorted
		// results is claimed.
		return false;
	}

	@Override
	public boolean nullsAreSortedLow() throws SQLException {
		hackLog.write(this.getClass().getName() + ".nullsAreSortedLow");
		return false;
	}

	@Override
	public boolean nullsAreSortedAtStart() throws SQLException {
		hackLog.write(this.getClass().getName() + ".nullsAreSortedAtStart");
		return false;
	}

	@Override
	public boolean nullsAreSortedAtEnd() throws SQLException {
		hackLog.write(this.getClass().getName() + ".nullsAreSortedAtEnd");
		return false;
	}

	@Override
	public String getDatabaseProductVersion() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDatabaseProductVersion");
		// No product version is given; getDatabaseMajorVersion and getDatabaseMinorVersion
		// likewise return 0.
		return "";
	}

	@Override
	public boolean usesLocalFiles() throws SQLException {
		hackLog.write(this.getClass().getName() + ".usesLocalFiles");
		return false;
	}

	@Override
	public boolean usesLocalFilePerTable() throws SQLException {
		hackLog.write(this.getClass().getName() + ".usesLocalFilePerTable");
		return false;
	}

	@Override
	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMixedCaseIdentifiers");
		// No identifier case question, quoted or unquoted, answers true.
		return false;
	}

	@Override
	public boolean storesUpperCaseIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesUpperCaseIdentifiers");
		return false;
	}

	@Override
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesLowerCaseIdentifiers");
		return false;
	}

	@Override
	public boolean storesMixedCaseIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesMixedCaseIdentifiers");
		return false;
	}

	@Override
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMixedCaseQuotedIdentifiers");
		return false;
	}

	@Override
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesUpperCaseQuotedIdentifiers");
		return false;
	}

	@Override
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesLowerCaseQuotedIdentifiers");
		return false;
	}

	@Override
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		hackLog.write(this.getClass().getName() + ".storesMixedCaseQuotedIdentifiers");
		return false;
	}

	@Override
	public String getSQLKeywords() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSQLKeywords");
		// JDBC defines these keyword and function lists as comma separated; an empty string lists
		// none.
		return "";
	}

	@Override
	public String getNumericFunctions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getNumericFunctions");
		return "";
	}

	@Override
	public String getStringFunctions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getStringFunctions");
		return "";
	}

	@Override
	public String getSystemFunctions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSystemFunctions");
		return "";
	}

	@Override
	public String getTimeDateFunctions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTimeDateFunctions");
		return "";
	}

	@Override
	public String getSearchStringEscape() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSearchStringEscape");
		// With an empty escape string there is no way to escape an underscore or a percent sign in
		// a pattern. The list methods ignore their patterns, so nothing here depends on it.
		return "";
	}

	@Override
	public String getExtraNameCharacters() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getExtraNameCharacters");
		return "";
	}

	@Override
	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsAlterTableWithAddColumn");
		return false;
	}

	@Override
	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsAlterTableWithDropColumn");
		return false;
	}

	@Override
	public boolean supportsColumnAliasing() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsColumnAliasing");
		return false;
	}

	@Override
	public boolean nullPlusNonNullIsNull() throws SQLException {
		hackLog.write(this.getClass().getName() + ".nullPlusNonNullIsNull");
		return false;
	}

	@Override
	public boolean supportsConvert() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsConvert");
		return false;
	}

	@Override
	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		// Both supportsConvert overloads write the same log text, so the log cannot show which one
		// was called. The two type arguments are not read.
		hackLog.write(this.getClass().getName() + ".supportsConvert");
		return false;
	}

	@Override
	public boolean supportsTableCorrelationNames() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsTableCorrelationNames");
		return false;
	}

	@Override
	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsDifferentTableCorrelationNames");
		return false;
	}

	@Override
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsExpressionsInOrderBy");
		return false;
	}

	@Override
	public boolean supportsOrderByUnrelated() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOrderByUnrelated");
		return false;
	}

	@Override
	public boolean supportsGroupBy() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsGroupBy");
		return false;
	}

	@Override
	public boolean supportsGroupByUnrelated() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsGroupByUnrelated");
		return false;
	}

	@Override
	public boolean supportsGroupByBeyondSelect() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsGroupByBeyondSelect");
		return false;
	}

	@Override
	public boolean supportsLikeEscapeClause() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsLikeEscapeClause");
		return false;
	}

	@Override
	public boolean supportsMultipleResultSets() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMultipleResultSets");
		return false;
	}

	@Override
	public boolean supportsMultipleTransactions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMultipleTransactions");
		return false;
	}

	@Override
	public boolean supportsNonNullableColumns() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsNonNullableColumns");
		return false;
	}

	@Override
	public boolean supportsMinimumSQLGrammar() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMinimumSQLGrammar");
		return false;
	}

	@Override
	public boolean supportsCoreSQLGrammar() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCoreSQLGrammar");
		return false;
	}

	@Override
	public boolean supportsExtendedSQLGrammar() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsExtendedSQLGrammar");
		return false;
	}

	@Override
	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsANSI92EntryLevelSQL");
		return false;
	}

	@Override
	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsANSI92IntermediateSQL");
		return false;
	}

	@Override
	public boolean supportsANSI92FullSQL() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsANSI92FullSQL");
		return false;
	}

	@Override
	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsIntegrityEnhancementFacility");
		return false;
	}

	@Override
	public boolean supportsOuterJoins() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOuterJoins");
		return false;
	}

	@Override
	public boolean supportsFullOuterJoins() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsFullOuterJoins");
		return false;
	}

	@Override
	public boolean supportsLimitedOuterJoins() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsLimitedOuterJoins");
		return false;
	}

	@Override
	public String getProcedureTerm() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getProcedureTerm");
		return "";
	}

	@Override
	public boolean isCatalogAtStart() throws SQLException {
		hackLog.write(this.getClass().getName() + ".isCatalogAtStart");
		return false;
	}

	@Override
	public String getCatalogSeparator() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getCatalogSeparator");
		// Every supportsCatalogsIn answer is false, and together with this empty separator and
		// isCatalogAtStart answering false, no catalog name is offered for use inside SQL names.
		return "";
	}

	@Override
	public boolean supportsSchemasInDataManipulation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSchemasInDataManipulation");
		return false;
	}

	@Override
	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSchemasInProcedureCalls");
		return false;
	}

	@Override
	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSchemasInTableDefinitions");
		return false;
	}

	@Override
	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSchemasInIndexDefinitions");
		return false;
	}

	@Override
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSchemasInPrivilegeDefinitions");
		return false;
	}

	@Override
	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCatalogsInDataManipulation");
		return false;
	}

	@Override
	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCatalogsInProcedureCalls");
		return false;
	}

	@Override
	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCatalogsInTableDefinitions");
		return false;
	}

	@Override
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCatalogsInIndexDefinitions");
		return false;
	}

	@Override
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCatalogsInPrivilegeDefinitions");
		return false;
	}

	@Override
	public boolean supportsPositionedDelete() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsPositionedDelete");
		return false;
	}

	@Override
	public boolean supportsPositionedUpdate() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsPositionedUpdate");
		return false;
	}

	@Override
	public boolean supportsSelectForUpdate() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSelectForUpdate");
		return false;
	}

	@Override
	public boolean supportsStoredProcedures() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsStoredProcedures");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInComparisons() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSubqueriesInComparisons");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInExists() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSubqueriesInExists");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInIns() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSubqueriesInIns");
		return false;
	}

	@Override
	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSubqueriesInQuantifieds");
		return false;
	}

	@Override
	public boolean supportsCorrelatedSubqueries() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsCorrelatedSubqueries");
		return false;
	}

	@Override
	public boolean supportsUnion() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsUnion");
		return false;
	}

	@Override
	public boolean supportsUnionAll() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsUnionAll");
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOpenCursorsAcrossCommit");
		return false;
	}

	@Override
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOpenCursorsAcrossRollback");
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOpenStatementsAcrossCommit");
		return false;
	}

	@Override
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsOpenStatementsAcrossRollback");
		return false;
	}

	@Override
	public int getMaxBinaryLiteralLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxBinaryLiteralLength");
		// In JDBC a zero from these limit methods means no limit or unknown, so none of the getMax
		// methods here states a bound.
		return 0;
	}

	@Override
	public int getMaxCharLiteralLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxCharLiteralLength");
		return 0;
	}

	@Override
	public int getMaxColumnNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnNameLength");
		return 0;
	}

	@Override
	public int getMaxColumnsInGroupBy() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnsInGroupBy");
		return 0;
	}

	@Override
	public int getMaxColumnsInIndex() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnsInIndex");
		return 0;
	}

	@Override
	public int getMaxColumnsInOrderBy() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnsInOrderBy");
		return 0;
	}

	@Override
	public int getMaxColumnsInSelect() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnsInSelect");
		return 0;
	}

	@Override
	public int getMaxColumnsInTable() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxColumnsInTable");
		return 0;
	}

	@Override
	public int getMaxConnections() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxConnections");
		return 0;
	}

	@Override
	public int getMaxCursorNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxCursorNameLength");
		return 0;
	}

	@Override
	public int getMaxIndexLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxIndexLength");
		return 0;
	}

	@Override
	public int getMaxSchemaNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxSchemaNameLength");
		return 0;
	}

	@Override
	public int getMaxProcedureNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxProcedureNameLength");
		return 0;
	}

	@Override
	public int getMaxCatalogNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxCatalogNameLength");
		return 0;
	}

	@Override
	public int getMaxRowSize() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxRowSize");
		return 0;
	}

	@Override
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		hackLog.write(this.getClass().getName() + ".doesMaxRowSizeIncludeBlobs");
		return false;
	}

	@Override
	public int getMaxStatementLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxStatementLength");
		return 0;
	}

	@Override
	public int getMaxStatements() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxStatements");
		return 0;
	}

	@Override
	public int getMaxTableNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxTableNameLength");
		return 0;
	}

	@Override
	public int getMaxTablesInSelect() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxTablesInSelect");
		return 0;
	}

	@Override
	public int getMaxUserNameLength() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getMaxUserNameLength");
		return 0;
	}

	@Override
	public int getDefaultTransactionIsolation() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDefaultTransactionIsolation");
		// TRANSACTION_NONE is the constant for no transaction support, in line with
		// supportsTransactions below answering false.
		return Connection.TRANSACTION_NONE;
	}

	@Override
	public boolean supportsTransactions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsTransactions");
		return false;
	}

	@Override
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsTransactionIsolationLevel");
		return false;
	}

	@Override
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsDataDefinitionAndDataManipulationTransactions");
		return false;
	}

	@Override
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsDataManipulationTransactionsOnly");
		return false;
	}

	@Override
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		hackLog.write(this.getClass().getName() + ".dataDefinitionCausesTransactionCommit");
		return false;
	}

	@Override
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		hackLog.write(this.getClass().getName() + ".dataDefinitionIgnoredInTransactions");
		return false;
	}

	@Override
	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getProcedures");
		return empty();
	}

	@Override
	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getProcedureColumns");
		return empty();
	}

	@Override
	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTables");
		// The catalog, pattern and types arguments are never read. Every list method in this class
		// except getCatalogs returns the same empty result whatever is passed, null included.
		return empty();
	}

	@Override
	public ResultSet getSchemas() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSchemas");
		return empty();
	}

	@Override
	public ResultSet getTableTypes() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTableTypes");
		return empty();
	}

	@Override
	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getColumns");
		return empty();
	}

	@Override
	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getColumnPrivileges");
		return empty();
	}

	@Override
	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTablePrivileges");
		return empty();
	}

	@Override
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getBestRowIdentifier");
		return empty();
	}

	@Override
	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getVersionColumns");
		return empty();
	}

	@Override
	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getPrimaryKeys");
		return empty();
	}

	@Override
	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getImportedKeys");
		return empty();
	}

	@Override
	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getExportedKeys");
		return empty();
	}

	@Override
	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getCrossReference");
		return empty();
	}

	@Override
	public ResultSet getTypeInfo() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getTypeInfo");
		return empty();
	}

	@Override
	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getIndexInfo");
		return empty();
	}

	@Override
	public boolean supportsResultSetType(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsResultSetType");
		return false;
	}

	@Override
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsResultSetConcurrency");
		return false;
	}

	@Override
	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".ownUpdatesAreVisible");
		return false;
	}

	@Override
	public boolean ownDeletesAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".ownDeletesAreVisible");
		return false;
	}

	@Override
	public boolean ownInsertsAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".ownInsertsAreVisible");
		return false;
	}

	@Override
	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".othersUpdatesAreVisible");
		return false;
	}

	@Override
	public boolean othersDeletesAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".othersDeletesAreVisible");
		return false;
	}

	@Override
	public boolean othersInsertsAreVisible(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".othersInsertsAreVisible");
		return false;
	}

	@Override
	public boolean updatesAreDetected(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".updatesAreDetected");
		return false;
	}

	@Override
	public boolean deletesAreDetected(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".deletesAreDetected");
		return false;
	}

	@Override
	public boolean insertsAreDetected(int type) throws SQLException {
		hackLog.write(this.getClass().getName() + ".insertsAreDetected");
		return false;
	}

	@Override
	public boolean supportsBatchUpdates() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsBatchUpdates");
		return false;
	}

	@Override
	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getUDTs");
		return empty();
	}

	@Override
	public Connection getConnection() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getConnection");
		// Always null rather than the owning connection; callers must check the result before use.
		return null;
	}

	@Override
	public boolean supportsSavepoints() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsSavepoints");
		return false;
	}

	@Override
	public boolean supportsNamedParameters() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsNamedParameters");
		return false;
	}

	@Override
	public boolean supportsMultipleOpenResults() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsMultipleOpenResults");
		return false;
	}

	@Override
	public boolean supportsGetGeneratedKeys() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsGetGeneratedKeys");
		return false;
	}

	@Override
	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSuperTypes");
		return empty();
	}

	@Override
	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSuperTables");
		return empty();
	}

	@Override
	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getAttributes");
		return empty();
	}

	@Override
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsResultSetHoldability");
		return false;
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getResultSetHoldability");
		// Zero matches neither ResultSet holdability constant, which are 1 and 2, so a comparison
		// with either constant is false.
		return 0;
	}

	@Override
	public int getDatabaseMajorVersion() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDatabaseMajorVersion");
		return 0;
	}

	@Override
	public int getDatabaseMinorVersion() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getDatabaseMinorVersion");
		return 0;
	}

	@Override
	public int getSQLStateType() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getSQLStateType");
		// Zero matches neither sqlStateXOpen (1) nor sqlStateSQL (2), so a comparison with either
		// constant is false.
		return 0;
	}

	@Override
	public boolean locatorsUpdateCopy() throws SQLException {
		hackLog.write(this.getClass().getName() + ".locatorsUpdateCopy");
		return false;
	}

	@Override
	public boolean supportsStatementPooling() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsStatementPooling");
		return false;
	}

	@Override
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getRowIdLifetime");
		// ROWID_UNSUPPORTED tells callers that RowId values are not provided.
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	@Override
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// Logs the same text as the no-argument getSchemas, so the log does not tell the two
		// apart.
		hackLog.write(this.getClass().getName() + ".getSchemas");
		return empty();
	}

	@Override
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		hackLog.write(this.getClass().getName() + ".supportsStoredFunctionsUsingCallSyntax");
		return false;
	}

	@Override
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		hackLog.write(this.getClass().getName() + ".autoCommitFailureClosesAllResultSets");
		return false;
	}

	@Override
	public ResultSet getClientInfoProperties() throws SQLException {
		hackLog.write(this.getClass().getName() + ".getClientInfoProperties");
		return empty();
	}

	@Override
	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getFunctions");
		return empty();
	}

	@Override
	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getFunctionColumns");
		return empty();
	}

	@Override
	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
		hackLog.write(this.getClass().getName() + ".getPseudoColumns");
		return empty();
	}

	@Override
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		hackLog.write(this.getClass().getName() + ".generatedKeyAlwaysReturned");
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".unwrap");
		// Returns null for every interface, this class included, instead of throwing. isWrapperFor
		// below answers false for every interface as well.
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		hackLog.write(this.getClass().getName() + ".isWrapperFor");
		return false;
	}
}
