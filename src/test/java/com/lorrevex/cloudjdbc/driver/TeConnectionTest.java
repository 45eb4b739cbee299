package com.lorrevex.cloudjdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvenex.utilities.exception.RestException;
import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.oracle.ProcessorOracleSaaS;
import com.lorrevex.cloudjdbc.oracle.SaasCatalog;
import com.lorrevex.cloudjdbc.oracle.SaasGenericQuery;
import com.lorrevex.cloudjdbc.oracle.absBaseMap;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.ReadFusionEndpoints;
import com.sun.net.httpserver.HttpServer;

import standin.StandIn;

/**
 * Behind the licence check: the connection is built as NonRegisteringLorreVexCloudDriver builds it
 * once the licence service has answered RES_SUCCESSFUL (which the stand-in never does).
 */
class TeConnectionTest {

	private static final String POD = "acme-uat.fa.us2.oraclecloud.com"; // a pod no other test installs on
	private static TeConnection conn;

	@BeforeAll
	static void licensedConnection() throws Exception {
		StandIn.start();
		ifaceInstantiator instn = new ifaceInstantiator();
		instn.configuration = JsonUtil.jsonToConfiguration("{\"status\":\"RES_SUCCESSFUL\",\"license\":\"PROFESSIONAL\",\"motd\":\"\"}", "response");
		conn = new TeConnection(POD, "443", null, "FUSION.AUTHOR", "Author#2024", instn.configuration);
		conn.setLimited(instn.islimited());
		conn.setType("headless");
		conn.configuration = instn.configuration;
	}

	private static List<String> column(ResultSet rset, String name) throws SQLException {
		List<String> values = new ArrayList<>();
		while (rset.next()) {
			values.add(rset.getString(name));
		}
		return values;
	}

	// a headless bean on the pod, for the processor of dbType ("saas" or "orabi"), limited as a STANDARD licence is
	private static ConnectionBean bean(String user, String password, String dbType, boolean limited) {
		ConnectionBean bean = new ConnectionBean(POD, "443", user, password, dbType, limited, null);
		bean.setHeadless(true);
		return bean;
	}

	private static Statement statement(ConnectionBean bean) {
		return new TeStatement(new TeDatabaseMetaData(bean), bean, null);
	}

	// a client's column listing of a table of SERVICES_FSCM
	private static ResultSet columns(ConnectionBean bean, String table) throws SQLException {
		PreparedStatement listing = new TePreparedStatement(new TeDatabaseMetaData(bean), bean, absBaseMap.colquery, null);
		String[] values = { "%", "%", "%", table, "SERVICES_FSCM" };
		for (int i = 0; i < values.length; i++) {
			listing.setString(i + 1, values[i]);
		}
		return listing.executeQuery();
	}

	@Test
	void queriesReturnTheStandInsRows() throws Exception {
		ResultSet people = conn.createStatement().executeQuery("select PERSON_NUMBER, START_DATE from PER_ALL_PEOPLE_F order by PERSON_ID");
		assertEquals("PERSON_NUMBER", people.getMetaData().getColumnName(1));
		assertEquals("START_DATE", people.getMetaData().getColumnName(2));
		for (int row = 1; row <= 4; row++) {
			assertTrue(people.next());
		}
		assertTrue(people.next());
		assertEquals("1005", people.getString(1));
		// the row leaves out its null START_DATE
		assertNull(people.getString("START_DATE"));
		assertTrue(people.wasNull());
		assertFalse(people.next());

		PreparedStatement names = conn.prepareStatement("select FIRST_NAME from PER_PERSON_NAMES_F where PERSON_ID = ? and NAME_TYPE = ?");
		names.setLong(1, 300000004L);
		names.setString(2, "FR");
		assertEquals(List.of("Marie-Sophie"), column(names.executeQuery(), "FIRST_NAME"));
	}

	@Test
	void preparedValuesAreSentAsTheyAreAndAProcedureDefinitionIsFound() throws Exception {
		// markup and a ? in a value stay the value's own
		PreparedStatement values = conn.prepareStatement("select ? A, ? B from dual");
		values.setString(1, "a<b>?");
		values.setString(2, "c");
		ResultSet row = values.executeQuery();
		assertTrue(row.next());
		assertEquals(List.of("a<b>?", "c"), List.of(row.getString("A"), row.getString("B")));

		PreparedStatement definition = conn.prepareStatement(absBaseMap.proceduredefquery);
		definition.setString(1, "FUSION");
		definition.setString(2, "NO_SUCH_PROCEDURE");
		ResultSet text = definition.executeQuery();
		assertTrue(text.next());
		// one row, its null text left out, and not an error row
		assertEquals(0, text.getMetaData().getColumnCount());
	}

	@Test
	void aConfigurationsPrivateCertificateStaysOutOfTheLog() throws Exception {
		Path log = Files.createTempFile("hackLog", ".log");
		String logFile = hackLog.logFileName;
		hackLog.logFileName = log.toString();
		hackLog.IS_ON = true;
		try {
			new TeConnection(POD, "443", null, "FUSION.AUTHOR", "Author#2024", JsonUtil.jsonToConfiguration(
					"{\"pubcert\":\"PUBLIC\",\"fingerprint\":\"F1\",\"privcert\":\"PRIVATE-KEY\",\"certUUID\":\"U1\"}", "response"));
		} finally {
			hackLog.IS_ON = false;
			hackLog.logFileName = logFile;
		}
		String written = Files.readString(log);
		Files.delete(log);
		assertTrue(written.contains(TeConnection.class.getName()), written);
		assertFalse(written.contains("PRIVATE-KEY"), written);
	}

	@Test
	void aChunkedQueryGivesThePlainQuerysRows() throws Exception {
		String plain = "select A.PERSON_ID, A.PERSON_NUMBER from PER_ALL_PEOPLE_F A order by A.PERSON_ID";
		Statement stmt = conn.createStatement();
		List<String> expected = column(stmt.executeQuery(plain), "PERSON_NUMBER");
		assertEquals(5, expected.size());
		assertEquals(expected, column(stmt.executeQuery("/*CHUNK A.PERSON_ID 2*/ " + plain), "PERSON_NUMBER"));

		// one person id a chunk: person 300000004 has two names, and the person after them still comes, on either processor
		String names = "/*CHUNK B.PERSON_ID 1*/ select B.PERSON_ID, B.PERSON_NAME_ID from PER_PERSON_NAMES_F B";
		assertEquals(6, column(stmt.executeQuery(names), "PERSON_NAME_ID").size());
		assertEquals(6, column(statement(bean("FUSION.AUTHOR", "Author#2024", "orabi", false)).executeQuery(names), "PERSON_NAME_ID").size());
	}

	@Test
	void aStandardLicenceGivesAtMostTenRows() throws Exception {
		// the bean a STANDARD licence gives (ifaceInstantiator.islimited)
		ConnectionBean standard = new ConnectionBean(POD, "443", "FUSION.AUTHOR", "Author#2024", "saas", true, null);
		standard.setHeadless(true);
		Statement stmt = new TeStatement(new TeDatabaseMetaData(standard), standard, null);
		String pairs = "select A.PERSON_ID, B.PERSON_NAME_ID from PER_ALL_PEOPLE_F A, PER_PERSON_NAMES_F B";
		assertEquals(10, column(stmt.executeQuery(pairs), "PERSON_ID").size());
		assertEquals(30, column(conn.createStatement().executeQuery(pairs), "PERSON_ID").size());
		// chunked too, on either processor
		assertEquals(10, column(stmt.executeQuery("/*CHUNK A.PERSON_ID 2*/ " + pairs), "PERSON_ID").size());
		assertEquals(10, column(statement(bean("FUSION.AUTHOR", "Author#2024", "orabi", true)).executeQuery("/*CHUNK A.PERSON_ID 2*/ " + pairs), "PERSON_ID").size());
	}

	@Test
	void resetReinstallsTheReportAndShowDatabasesListsTheCatalog() throws Exception {
		Statement stmt = conn.createStatement();
		stmt.executeQuery("select 1 from dual");
		new SaasCatalog(POD, "443", "FUSION.AUTHOR", "Author#2024").deleteObject("/Custom/FenveNex/Data Query.xdo");
		assertFalse(column(stmt.executeQuery("show databases"), "TABLE_CAT").contains("/Custom/FenveNex/Data Query.xdo"));

		assertTrue(stmt.execute("RESET"));
		List<String> catalog = column(stmt.executeQuery("show databases"), "TABLE_CAT");
		assertTrue(catalog.containsAll(List.of("/Custom/FenveNex", "/Custom/FenveNex/Data Query.xdo", "/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm")), catalog.toString());

		// SHOW LICENSE, headless, gives the registered user and licence id as a row
		Path registration = Path.of(System.getProperty("user.home"), ".lorrevex", "connection.properties");
		try {
			assertTrue(stmt.execute("REGISTER someone KEY-1"));
			assertTrue(stmt.execute("show license"));
			ResultSet licence = stmt.getResultSet();
			assertTrue(licence.next());
			assertEquals("someone", licence.getString("USER_NAME"));
			assertEquals("KEY-1", licence.getString("LICENSE_ID"));
		} finally {
			Files.deleteIfExists(registration);
			ifaceInstantiator.resetTup();
		}
	}

	@Test
	void answersAClientsMetadataQueriesFromTheOracleDictionary() throws Exception {
		List<String> schemas = column(conn.createStatement().executeQuery(absBaseMap.schemaquery), "SCHEMA_NAME");
		assertTrue(schemas.containsAll(List.of("FUSION", "SERVICES_FSCM")), schemas.toString());

		PreparedStatement tables = conn.prepareStatement(absBaseMap.tablesquery);
		tables.setString(1, "FUSION");
		assertEquals(java.util.Set.of("PER_ALL_PEOPLE_F", "PER_PERSON_NAMES_F"), java.util.Set.copyOf(column(tables.executeQuery(), "TABLE_NAME")));
	}

	@Test
	void aFailingQueryAnswersItsErrorAsARowAndAChangeOutsideTheServicesChangesNothing() throws Exception {
		Statement stmt = conn.createStatement();
		ResultSet failed = stmt.executeQuery("select NO_SUCH_COLUMN from PER_ALL_PEOPLE_F");
		assertTrue(failed.next());
		assertTrue(failed.getString(1) != null && failed.getString(2).contains("NO_SUCH_COLUMN"), failed.getString(2));

		assertFalse(stmt.execute("delete from PER_ALL_PEOPLE_F where PERSON_ID = 300000001"));
		assertEquals(0, stmt.getUpdateCount());
		assertEquals(5, column(stmt.executeQuery("select PERSON_ID from PER_ALL_PEOPLE_F"), "PERSON_ID").size());
	}

	@Test
	void theServicesDictionaryListsTheTasksAndATablesStatementsReachTheRestResource() throws Exception {
		Statement stmt = conn.createStatement();
		assertEquals(List.of("Invoices#"), column(stmt.executeQuery("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_FSCM'"), "TABLE_NAME"));

		assertEquals(List.of("INV-0002"), column(stmt.executeQuery("select InvoiceNumber from Invoices# where InvoiceId = 300100002"), "InvoiceNumber"));
		assertEquals(1, stmt.executeUpdate("insert into Invoices# (InvoiceId, InvoiceNumber, Supplier) values (300109001, 'INV-9001', 'Hooli')"));
		assertEquals(1, stmt.executeUpdate("update Invoices# set PaidStatus = 'Paid' where InvoiceId = 300109001"));
		assertEquals(List.of("Paid"), column(stmt.executeQuery("select PaidStatus from Invoices# where InvoiceId = 300109001"), "PaidStatus"));
		PreparedStatement unpaid = conn.prepareStatement("update Invoices# set PaidStatus = ? where InvoiceId = 300109001");
		unpaid.setString(1, "Unpaid");
		assertEquals(1, unpaid.executeUpdate());
		assertEquals(List.of("Unpaid"), column(stmt.executeQuery("select PaidStatus from Invoices# where InvoiceId = 300109001"), "PaidStatus"));
		assertEquals(1, stmt.executeUpdate("insert into Invoices# (InvoiceId, InvoiceNumber, Supplier) values (300109002, 'INV-9002', 'Hooli')"));
		PreparedStatement delete = conn.prepareStatement("delete from Invoices# where InvoiceId = ?");
		delete.setInt(1, 300109002);
		delete.execute();
		assertEquals(List.of(), column(stmt.executeQuery("select InvoiceNumber from Invoices# where InvoiceId = 300109002"), "InvoiceNumber"));
		assertFalse(stmt.execute("delete from Invoices# where InvoiceId = 300109001"));
		assertEquals(1, stmt.getUpdateCount());
		assertFalse(stmt.getMoreResults(Statement.CLOSE_CURRENT_RESULT));
		assertEquals(-1, stmt.getUpdateCount());
		assertEquals(List.of(), column(stmt.executeQuery("select InvoiceNumber from Invoices# where InvoiceId = 300109001"), "InvoiceNumber"));
	}

	@Test
	void aClientsColumnAndConstraintListingsOfAServiceTableComeFromItsDescription() throws Exception {
		ConnectionBean author = bean("FUSION.AUTHOR", "Author#2024", "saas", false);
		assertEquals(List.of("NO", "NO", "YES", "YES", "YES", "YES", "YES", "YES"), column(columns(author, "Invoices#"), "IS_NULLABLE"));
		List<String> constraints = column(statement(author).executeQuery("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS\n"
				+ "\t\tWHERE TABLE_NAME = 'Invoices#' AND cast(TABLE_SCHEMA as binary) = 'SERVICES_FSCM'"), "CONSTRAINT_NAME");
		assertTrue(constraints.containsAll(List.of("InvoiceId Read Only", "InvoiceNumber Mandatory", "Supplier Queryable")), constraints.toString());
		// a refused description is an error row
		assertEquals(List.of("RestException"), column(columns(bean("FUSION.AUTHOR", "wrong", "saas", false), "Invoices#"), "ERROR"));

		// a nested resource whose parent's items have no link of its name has no description
		ReadFusionEndpoints docs = new ReadFusionEndpoints();
		ReadFusionEndpoints.RestTask lines = docs.new RestTask("Invoice Lines", "Invoice Lines");
		lines.endpointList.add(docs.new RestEndpoint("Get an invoice line", "get", "/fscmRestApi/resources/11.13.18.05/invoices/{invoicesUniqID}/child/invoiceLines/{LineNumber}"));
		ProcessorOracleSaaS saas = new ProcessorOracleSaaS(author, "", false);
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(RestException.class, () -> saas.getDescribeUri(lines, "Invoice_Lines#")));
	}

	@Test
	void aRefusalOfThePodIsAnSqlException() throws Exception {
		// FUSION.VIEWER may read invoices, not change them: the pod answers 403
		ConnectionBean viewer = new ConnectionBean(POD, "443", "FUSION.VIEWER", "Viewer#2024", "saas", false, null);
		viewer.setHeadless(true);
		Statement stmt = new TeStatement(new TeDatabaseMetaData(viewer), viewer, null);
		for (String change : List.of("insert into Invoices# (InvoiceNumber) values ('INV-9002')",
				"update Invoices# set PaidStatus = 'Paid' where InvoiceId = 300100001",
				"delete from Invoices# where InvoiceId = 300100001")) {
			SQLException e = assertThrows(SQLException.class, () -> stmt.executeUpdate(change), change);
			assertTrue(e.getMessage().contains("not authorized"), e.getMessage());
		}
		// nor the catalog: a RESET that cannot upload the report again fails
		conn.createStatement().executeQuery("select 1 from dual");
		assertThrows(SQLException.class, () -> stmt.execute("RESET"));

		// a fault reason with no colon is kept whole
		ConnectionBean wrong = new ConnectionBean(POD, "443", "FUSION.AUTHOR", "wrong", "saas", false, null);
		wrong.setHeadless(true);
		ResultSet refused = new TeStatement(new TeDatabaseMetaData(wrong), wrong, null).executeQuery("select 1 from dual");
		assertTrue(refused.next());
		assertEquals("Invalid username or Password", refused.getString(3));
	}

	@Test
	void aPasswordWithAnAmpersandAndALessThanSignSignsIn() throws Exception {
		// a pod user of the test's own, in the stand-in's database
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:standin-fusion", "SA", "")) {
			db.createStatement().execute("MERGE INTO STANDIN.BIP_USERS VALUES ('FUSION.MARKUP', 'Tom&Jerry<2024', 'Y')");
		}
		SaasCatalog catalog = new SaasCatalog(POD, "443", "FUSION.MARKUP", "Tom&Jerry<2024");
		catalog.isVersion2 = true;
		assertNotNull(catalog.getCatalog("/Custom", false));
		assertEquals(List.of("x"), column(statement(bean("FUSION.MARKUP", "Tom&Jerry<2024", "orabi", false)).executeQuery("select 'x' A from dual"), "A"));
	}

	@Test
	void aQueryWithAChunkSizeRunsTheInstalledReport() throws Exception {
		SaasGenericQuery sized = new SaasGenericQuery(bean("FUSION.AUTHOR", "Author#2024", "saas", false), POD, "443", "FUSION.AUTHOR", "Author#2024", 1);
		sized.validate(false);
		assertTrue(Files.readString(sized.runReport(null, "xml", Base64Util.encode64("select 'x' A from dual")).toPath()).contains("<A>x</A>"));
	}

	@Test
	void aPodOnAPortOfItsOwnIsCalledThereAndItsRefusalsAndBrokenDownloadsAreFailures() throws Exception {
		// a pod on a port of its own, so called over http: it compresses every answer, refuses catalog
		// changes (403) and fails a report's download after its first chunk (500)
		String first = "<ROWSET>" + "<ROW><A>1</A></ROW>".repeat(60);
		HttpServer pod = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pod.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer = body.contains("getFolderContents") ? "<getFolderContentsResponse/>"
					: body.contains("runReport") ? "<runReportResponse><runReportReturn><reportFileID>f</reportFileID></runReportReturn></runReportResponse>"
					: body.contains("beginIdx>0<") ? "<downloadReportDataChunkResponse><downloadReportDataChunkReturn><reportDataChunk>"
							+ Base64.getEncoder().encodeToString(first.getBytes(StandardCharsets.UTF_8)) + "</reportDataChunk><reportDataOffset>"
							+ first.length() + "</reportDataOffset></downloadReportDataChunkReturn></downloadReportDataChunkResponse>" : null;
			if (answer == null) {
				exchange.sendResponseHeaders(body.contains("downloadReportDataChunk") ? 500 : 403, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Encoding", "gzip");
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
					out.write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + answer
							+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
				}
			}
			exchange.close();
		});
		pod.start();
		try {
			String port = Integer.toString(pod.getAddress().getPort());
			SaasCatalog catalog = new SaasCatalog("127.0.0.1", port, "FUSION.AUTHOR", "Author#2024");
			catalog.isVersion2 = true;
			assertNotNull(catalog.getCatalog("/Custom", false));
			assertFalse(catalog.createFolder("/Custom/FenveNex"));
			assertFalse(catalog.uploadObject("/Custom/FenveNex/Data Query.xdo", "xdoz", "UEs="));
			assertFalse(catalog.createObject("/Custom/FenveNex", "Data Query", "xdoz", null, "UEs="));
			assertFalse(catalog.deleteObject("/Custom/FenveNex/Data Query.xdo"));

			SaasGenericQuery runner = new SaasGenericQuery("127.0.0.1", port, "FUSION.AUTHOR", "Author#2024");
			runner.isVersion2 = true;
			OracleSaasException broken = assertThrows(OracleSaasException.class, () -> runner.runReport(null, "xml", Base64Util.encode64("select 1 from dual")));
			assertTrue(broken.getMessage().contains("offset " + first.length()), broken.getMessage());
		} finally {
			pod.stop(0);
		}
	}
}
