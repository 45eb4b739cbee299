package com.lorrevex.cloudjdbc.oracle;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.update.Update;
import com.fenvenex.utilities.exception.RestException;
import com.fenvenex.utilities.parser.json.JsonTable;
import com.fenvenex.utilities.parser.rest.impl.RestBasicCredentials;
import com.fenvenex.utilities.parser.rest.impl.RestCallProperties;
import com.fenvenex.utilities.parser.rest.impl.RestParser;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absRow;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.sqlparser.SqlStatementProcessor;
import com.fenvenex.utilities.sqlparser.SqlStatementTable;
import com.fenvenex.utilities.sqlparser.operations.SqlOperation;
import com.fenvenex.utilities.sqlparser.operations.SqlResult;
import com.fenvenex.utilities.sqlparser.operations.SqlTableCol;
import com.fenvenex.utilities.sqlparser.operations.SqlValues;
import com.fenvenex.utilities.sqlparser.operations.absSqlOperation;
import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringSplitter;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.uuidGenerator;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.ReadFusionEndpoints;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;

/**
 * Works from inherited state set by the constructors: sourceHost for host, user, password and
 * database, query and requestParms for the statement, and isRestricted, which wraps plain
 * statements in a rownum<11 filter so at most ten rows come back.
 */
public class ProcessorOracleSaaS extends absJdbcProcessor {
	/**
	 * Endpoint definitions keyed by pillar name such as SERVICES_FSCM, each mapping a task key to
	 * its RestTask. Being static, it is shared by every instance; a pillar is read through
	 * ReadFusionEndpoints on its first lookup and never removed afterwards.
	 */
	public static LinkedHashMap<String, LinkedHashMap<String, ReadFusionEndpoints.RestTask>> taskSets=new LinkedHashMap<String, LinkedHashMap<String, ReadFusionEndpoints.RestTask>>();
	/**
	 * Set only when processQuery starts a chunked query; it holds that query's result, since
	 * processQuery returns null in that case.
	 */
	public queryThread thread=null;
	/**
	 * Identifier of the running chunked query, assigned only after its thread has started.
	 */
	private String queryUUID;
	/**
	 * Result of isChunking for the last processQuery; true means the answer comes from thread
	 * rather than from the return value.
	 */
	private boolean chunking=false;
	public long usage=0;
	/**
	 * Stop request read by runChunker between chunks and set by queryThread.cancel; the inner
	 * thread reaches it through the enclosing instance.
	 */
	private Boolean stopChunker=false;

	public ProcessorOracleSaaS(boolean isRestricted) {
		super(isRestricted);
		dbType="saas";
	}

	/**
	 * Builds a SaasCatalog for the host but keeps no reference to it, so only what its constructor
	 * does takes effect.
	 */
	public ProcessorOracleSaaS(ConnectionBean sourceHost, String query, boolean isRestricted) {
		super(sourceHost,query,isRestricted);
		new SaasCatalog(sourceHost);
		dbType="saas";
	}

	public ProcessorOracleSaaS(ConnectionBean sourceHost,String query,String requestParms, boolean isRestricted) {
		super(sourceHost,query,requestParms,isRestricted);
		new SaasCatalog(sourceHost);
		dbType="saas";
	}
	
	/**
	 * Checks the connection through a fresh SaasGenericQuery, passing the rebuild flag on
	 * unchanged.
	 */
	@Override
	public void validate(boolean rebuild) throws SQLException {
		SaasGenericQuery runner = new SaasGenericQuery(sourceHost);
		runner.validate(rebuild);
	}

	public boolean checkChunking() {
		return chunking;
	}
	
	public String getQueryUUID() {
		return queryUUID;
	}


	/**
	 * Lists a pillar's services as an XML rowset file with one ROW holding TABLE_NAME per task, in
	 * the task map's insertion order. The pillar's endpoints are loaded and cached in taskSets on
	 * first use. A write failure returns an exception file in place of the listing.
	 */
	private File processServiceList(String pillar) {
		try {
			LinkedHashMap<String, ReadFusionEndpoints.RestTask> taskList=null;
			if(taskSets.containsKey(pillar)) {
				taskList =taskSets.get(pillar);
			} else {
				ReadFusionEndpoints reader = new ReadFusionEndpoints();
				taskList = reader.readEndpoints(pillar);
				taskSets.put(pillar, taskList);
			}
			File answer = FileUtil.createTempFile("endpoints", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			for(String ss:taskList.keySet()) {
				ReadFusionEndpoints.RestTask rt = taskList.get(ss);
				FileUtil.appendBytesToFile(answer, ("<ROW><TABLE_NAME>"+rt.getTableName()+"</TABLE_NAME></ROW>").getBytes(StandardCharsets.UTF_8));
			}
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		} catch (IOException e) {
			return makeExceptionFile(e);
		} 
	}

	/**
	 * Finds a task in one pillar, loading and caching that pillar's endpoints first when absent.
	 * An exact key match is tried first, then a case-insensitive match against keys whose '/'
	 * become spaces; null comes back when neither finds one.
	 */
	private ReadFusionEndpoints.RestTask getTask(String pillar, String table) {
		LinkedHashMap<String, ReadFusionEndpoints.RestTask> taskList=null;
		if(taskSets.containsKey(pillar)) {
			taskList =taskSets.get(pillar);
		} else {
			ReadFusionEndpoints reader = new ReadFusionEndpoints();
			taskList = reader.readEndpoints(pillar);
			taskSets.put(pillar, taskList);
		}
		ReadFusionEndpoints.RestTask task=null;
		// Every '#' is dropped and '_' turned into a space: invoice_lines# becomes "invoice
		// lines", which matches that key directly or a key such as "Invoice/Lines" in the loop
		// below.
		String lookup = table.replace("#","").replace("_"," ");
		task = taskList.get(lookup);
		if(task==null) {
			for(String ss:taskList.keySet()) {
				if(lookup.equalsIgnoreCase(ss.replace("/"," "))) {
					task=taskList.get(ss);
					break;
				}
			}
		}
		return task;		
	}
	/**
	 * Tries the pillars in a fixed order and stops at the first hit, so a name present in two
	 * pillars resolves to the earlier one. A miss still loads and caches that pillar, so a name
	 * found nowhere loads all six.
	 */
	private ReadFusionEndpoints.RestTask getTask(String table) {
		
		ReadFusionEndpoints.RestTask task = getTask("SERVICES_FSCM",table);
		if(task==null) {
			task = getTask("SERVICES_HCM",table);
		}
		if(task==null) {
			task = getTask("SERVICES_SCM",table);
		}
		if(task==null) {
			task = getTask("SERVICES_CRM",table);
		}
		if(task==null) {
			task = getTask("SERVICES_P2P",table);
		}
		if(task==null) {
			task = getTask("SERVICES_PPM",table);
		}

		return task;
	}
		
	/**
	 * Returns null when the pillar has no task for the table; the list methods turn that into an
	 * Invalid exception file.
	 */
	public String getDescribeUri(String pillar, String table) throws RestException {
		String uri=null;
		ReadFusionEndpoints.RestTask task = getTask(pillar, table);
		if(task!=null) {
			uri=getDescribeUri(task,table);
		}
		return uri;
	}
	/**
	 * Builds the describe URL from the first endpoint passing the GET check, which is
	 * "GET".endsWith on the upper-cased method. The break at the end of the loop body means later
	 * endpoints are never tried, and no such endpoint leaves the result null. Paths with a parent
	 * id placeholder are resolved through a live call to the parent collection.
	 */
	public String getDescribeUri(ReadFusionEndpoints.RestTask task, String table) throws RestException {
		String path="";
		String uri=null;
		for(ReadFusionEndpoints.RestEndpoint restEnd:task.endpointList) {
			if(!"GET".endsWith(restEnd.method.toUpperCase())) {
				continue;
			}
			// The path is cut at its last '{' when that lies past index 0, then stripped of a
			// leading and a trailing '/'. For example, /api/orders/{id}/child/lines/{lineId}
			// becomes api/orders/{id}/child/lines, which still holds a placeholder and goes
			// through the loop below; /api/orders becomes api/orders and skips it.
			path=restEnd.path.substring(0,(restEnd.path.lastIndexOf("{")>0?restEnd.path.lastIndexOf("{"):restEnd.path.length()));
			if(path.endsWith("/")) {
				path=path.substring(0,path.length()-1);
			}
			if(path.startsWith("/")) {
				path=path.substring(1);
			}
			// The loop ends when a fetched href replaces path; if no link name matches, the
			// resource cannot be described.
			while(path.contains("{")) {
				String collectionUrl="https://"+sourceHost.getHost()+"/"+path.substring(0,path.indexOf("{")-1);
				String valueName = path.substring(path.indexOf("}")+1);
				if(valueName.startsWith("/")) {
					valueName=valueName.substring(1);
				}
				valueName=valueName.substring(valueName.indexOf("/")+1);
				if(valueName.indexOf("/")>0) {
					valueName=valueName.substring(0,valueName.indexOf("/"));
				}
				URL describeUrl=null;
				try {
					// The limit parameter asks for a small first page; the first row whose link
					// name matches is taken, so any item of the collection supplies the href, not
					// one chosen by id.
					describeUrl = new URL(collectionUrl+"?limit=10");
					RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
					RestParser restParser = new RestParser(describeUrl,bc);
					RestCallProperties props = new RestCallProperties();
					props.put("Accept", "application/json");
					props.put("Content-Type", "application/json");
					
					absParserEngine engine = describeCall(restParser, props);
					// An empty collection has no items, so no links.
					JsonTable items=(JsonTable)engine.getTables().get("items_links");
					for(absRow rr:(items==null ? new ArrayList<absRow>() : items.getRows())) {
						if(valueName.equalsIgnoreCase((String)rr.get("name"))) {
							path = (String) rr.get("href");
							break;
						}
					}
					// An href that still holds a '{' throws here as well, so the loop body
					// finishes at most once, leaving path as a link without placeholders.
					if(path.contains("{")) {
						throw new RestException("No link named "+valueName+" in "+collectionUrl);
					}
				} catch (MalformedURLException e) {
					// A malformed URL becomes an unchecked RuntimeException rather than a
					// RestException, so callers that catch only RestException do not see it.
					throw new RuntimeException(e);
				}
			}
			
			// A fetched href is already an absolute https URL and is used as is; a catalogue path
			// gets the host put in front.
			if(path.startsWith("https")) {
				uri=path+"/describe";
			} else {
				// The trailing slash is removed from sourceHost itself, so the shortened host
				// stays for every later call on this connection bean.
				if(sourceHost.getHost().endsWith("/")) {
					sourceHost.setHost(sourceHost.getHost().substring(0,sourceHost.getHost().length()-1));
				}
				uri="https://"+sourceHost.getHost()+"/"+path+"/describe";
			}
			break;
		}
		return uri;
	}
	
	/**
	 * GETs a description; a call that gives no engine or is refused is a RestException.
	 */
	private static absParserEngine describeCall(RestParser restParser, RestCallProperties props) throws RestException {
		absParserEngine engine = restParser.makeCall("GET", props);
		// Any status of 300 or more counts as failure, redirects included; the exception text is
		// the code, a dash and the last message, for example "404 - Not Found".
		if(engine==null || restParser.getLastCode()>=300) {
			throw new RestException(Integer.toString(restParser.getLastCode())+" - "+restParser.getLastMessage());
		}
		return engine;
	}

	/**
	 * Lists a resource's columns as an XML rowset: one ROW per entry of the describe response's
	 * attributes table, numbered from 1 in response order. Values are joined as strings, so an
	 * absent key appears as the text null, and NUMERIC_SCALE stays empty. An unknown table gives
	 * an Invalid exception file, a failed describe call a RestException, and a write failure an
	 * exception file.
	 */
	public File processColumnList(String pillar, String table) throws RestException {
		try {
			String url = getDescribeUri(pillar, table);
			if(url==null) {
					return makeExceptionFile("Invalid","No supporting task");
			}
			hackLog.write(getClass().getSimpleName()+".column describe: "+url);
			URL describeUrl = new URL(url);
			RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
			RestParser restParser = new RestParser(describeUrl,bc);
			RestCallProperties props = new RestCallProperties();
			props.put("Accept", "application/json");
			props.put("Content-Type", "application/json");
			
			absParserEngine engine = describeCall(restParser, props);
			JsonTable attributes=(JsonTable)engine.getTables().get("attributes");
			File answer = FileUtil.createTempFile("endcolumns", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			int position=1;
			for(absRow row:attributes.getRows()) {
				FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COLUMN_NAME>"+row.get("name")+"</COLUMN_NAME>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<ORDINAL_POSITION>"+(position++)+"</ORDINAL_POSITION>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COLUMN_DEFAULT>"+row.get("defaultValue")+"</COLUMN_DEFAULT>").getBytes(StandardCharsets.UTF_8));
				// NO for a mandatory attribute (the parser gives a boolean as "1" or "0"), else YES, as
				// the dictionary's column listing gives it.
				FileUtil.appendBytesToFile(answer, ("<IS_NULLABLE>"+("1".equals(row.get("mandatory")) ? "NO" : "YES")+"</IS_NULLABLE>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<DATA_TYPE>"+row.get("type")+"</DATA_TYPE>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<NUMERIC_PRECISION>"+row.get("precision")+"</NUMERIC_PRECISION>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<NUMERIC_SCALE></NUMERIC_SCALE>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COLUMN_COMMENT>"+row.get("title")+"</COLUMN_COMMENT>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
			}
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		} catch (IOException e) {
			return makeExceptionFile(e);
		} 
	}
	/**
	 * Reports every attribute as its own one-column index, with INDEX_NAME and COLUMN_NAME both
	 * set to the attribute name and SEQ_IN_INDEX counting from 1 across all rows. NULLABLE carries
	 * the raw mandatory flag, "1" or "0", not YES or NO, and the other statistics columns stay
	 * empty.
	 */
	public File processIndexList(String pillar, String table) throws RestException {
		try {
			String url = getDescribeUri(pillar, table);
			if(url==null) {
					return makeExceptionFile("Invalid","No supporting task");
			}
			hackLog.write(getClass().getSimpleName()+".index describe: "+url);
			URL describeUrl = new URL(url);
			RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
			RestParser restParser = new RestParser(describeUrl,bc);
			RestCallProperties props = new RestCallProperties();
			props.put("Accept", "application/json");
			props.put("Content-Type", "application/json");
			
			absParserEngine engine = describeCall(restParser, props);
			JsonTable attributes=(JsonTable)engine.getTables().get("attributes");
			File answer = FileUtil.createTempFile("endcolumns", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			int position=1;
			for(absRow row:attributes.getRows()) {
				FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<INDEX_NAME>"+row.get("name")+"</INDEX_NAME>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COLUMN_NAME>"+row.get("name")+"</COLUMN_NAME>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<SEQ_IN_INDEX>"+(position++)+"</SEQ_IN_INDEX>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<NON_UNIQUE></NON_UNIQUE>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COLLATION></COLLATION>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<CARDINALITY></CARDINALITY>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<SUB_PART></SUB_PART>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<PACKED></PACKED>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<NULLABLE>"+row.get("mandatory")+"</NULLABLE>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<COMMENT>"+row.get("title")+"</COMMENT>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
			}
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		} catch (IOException e) {
			return makeExceptionFile(e);
		} 
	}
	/**
	 * Each attribute may yield up to three rows: Mandatory as type R, Read Only (updatable false)
	 * as type P, and Queryable as type O. The parser gives each boolean as "1" or "0".
	 */
	public File processConstraintList(String pillar, String table) throws RestException {
		try {
			String url = getDescribeUri(pillar, table);
			if(url==null) {
					return makeExceptionFile("Invalid","No supporting task");
			}
			hackLog.write(getClass().getSimpleName()+".constraint describe: "+url);
			URL describeUrl = new URL(url);
			RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
			RestParser restParser = new RestParser(describeUrl,bc);
			RestCallProperties props = new RestCallProperties();
			props.put("Accept", "application/json");
			props.put("Content-Type", "application/json");
			
			absParserEngine engine = describeCall(restParser, props);
			JsonTable attributes=(JsonTable)engine.getTables().get("attributes");
			File answer = FileUtil.createTempFile("endcolumns", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			for(absRow row:attributes.getRows()) {
				// A missing flag is checked before the cast, so an attribute without it simply
				// adds no row of that kind.
				if(row.get("mandatory")!=null && ((String) row.get("mandatory")).equals("1")) {
					FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_NAME>"+row.get("name")+" Mandatory</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_TYPE>R</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
				}
				
				if(row.get("updatable")!=null && ((String) row.get("updatable")).equals("0")) {
					FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_NAME>"+row.get("name")+" Read Only</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_TYPE>P</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
				}
				
				if(row.get("queryable")!=null && ((String) row.get("queryable")).equals("1")) {
					FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_NAME>"+row.get("name")+" Queryable</CONSTRAINT_NAME>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, ("<CONSTRAINT_TYPE>O</CONSTRAINT_TYPE>").getBytes(StandardCharsets.UTF_8));
					FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
				}
			}
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		} catch (IOException e) {
			return makeExceptionFile(e);
		} 
	}
	
	/**
	 * Lists every endpoint of the named service, whatever its method, with the raw path including
	 * placeholders. The service is looked up across all pillars, and a trailing '#' is optional
	 * because the lookup drops it.
	 */
	public File processEndpointRequest(String service) {
		try {
			ReadFusionEndpoints.RestTask task = getTask(service);
			
			if(task==null) {
				return makeExceptionFile("Invalid","No supporting task");
			}
					File answer = FileUtil.createTempFile("endcolumns", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			for(ReadFusionEndpoints.RestEndpoint endpoint:task.endpointList) {
				FileUtil.appendBytesToFile(answer, "<ROW>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<NAME>"+endpoint.name+"</NAME>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<METHOD>"+endpoint.method+"</METHOD>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<PATH>"+endpoint.path+"</PATH>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, "</ROW>".getBytes(StandardCharsets.UTF_8));
			}
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		
		} catch (IOException e) {
			return makeExceptionFile(e);
		} 
	}
	
	@Override
	public File processQuery() throws SQLException {
		String marker,service,pillar;
		hackLog.write(getClass().getSimpleName()+".processQuery: "+sourceHost);
		SaasGenericQuery runner = new SaasGenericQuery(sourceHost);
		String sql = SqlMap.checkQuery("saas",query);
		if(StringUtil.isValid(requestParms)) {
			sql = SqlMap.makeSql(sql, requestParms);
		}
		// Only the dotted schema prefix goes, so SERVICES_HCM.workers# becomes workers#. Quoted
		// owner literals such as OWNER='SERVICES_FSCM' in the catalogue queries below stay intact
		// for matching.
		sql=sql.replace("SERVICES_FSCM.","");
		sql=sql.replace("SERVICES_HCM.","");
		sql=sql.replace("SERVICES_SCM.","");
		sql=sql.replace("SERVICES_CRM.","");
		sql=sql.replace("SERVICES_P2P.","");
		sql=sql.replace("SERVICES_PPM.","");
		hackLog.write(getClass().getSimpleName()+".processQuery: ["+sql+"]");
		chunking=isChunking(sql);
		if(chunking) {
			// A restricted query is wrapped here; runChunker then sees isRestricted and runs it as
			// one report, skipping the chunk hint check.
			if(isRestricted==true) {
				sql="select * from ( "+sql+" ) where rownum<11";
			}
			// The local shadows the field, which is set only once the thread is running; the null
			// return tells the caller to use thread and getQueryUUID instead.
			String queryUUID = uuidGenerator.getUUID();
			runner.validate(false);
			thread = new queryThread(queryUUID, sql, runner);
			thread.setDaemon(true);
			thread.start();
			this.queryUUID=queryUUID;
			return null;
		}
		
		// The whole statement must equal this text apart from case, so extra spaces, line breaks
		// or a trailing semicolon miss every listing test and fall through to the parsed path.
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_FSCM'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_FSCM");
			return processServiceList("SERVICES_FSCM");
		}
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_HCM'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_HCM");
			return processServiceList("SERVICES_HCM");
		}
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_SCM'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_SCM");
			return processServiceList("SERVICES_SCM");
		}
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_CRM'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_CRM");
			return processServiceList("SERVICES_CRM");
		}
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_P2P'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_P2P");
			return processServiceList("SERVICES_P2P");
		}
		if("SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER='SERVICES_PPM'".equalsIgnoreCase(sql)) {
			hackLog.write(getClass().getSimpleName()+".processQuery: service list SERVICES_PPM");
			return processServiceList("SERVICES_PPM");
		}
		// The service name is the first word after the first FROM; for SELECT ENDPOINTS FROM
		// orders# WHERE x it is orders#.
		if(sql.toUpperCase().trim().startsWith("SELECT ENDPOINTS") && sql.toUpperCase().contains("#")) {
			hackLog.write(getClass().getSimpleName()+".processQuery: end;oint list ");
			marker="FROM";
			service=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length()).trim();
			if(service.contains(" ")) {
				service=service.substring(0,service.indexOf(" "));
			}
			return processEndpointRequest(service);
		}
				
		// This prefix is matched case-sensitively with its exact line breaks and spacing, and a
		// pillar name must appear somewhere, as in the A.owner literal. Each marker below is found
		// in the upper-cased text and its index applied to the original, which holds while
		// upper-casing keeps the length, as it does for ASCII.
		if(sql.startsWith("SELECT A.COLUMN_NAME \n" + 
				"     , A.COLUMN_ID ORDINAL_POSITION\n" + 
				"     , '' COLUMN_DEFAULT\n" + 
				"     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n" + 
				"     , A.DATA_TYPE\n" + 
				"     , A.DATA_PRECISION NUMERIC_PRECISION \n" + 
				"     , A.DATA_SCALE NUMERIC_SCALE \n" + 
				"     , C.COMMENTS COLUMN_COMMENT\n" + 
				"  FROM ALL_TAB_COLS A") && (sql.contains("SERVICES_FSCM") || sql.contains("SERVICES_HCM") || sql.contains("SERVICES_SCM") || sql.contains("SERVICES_CRM") || sql.contains("SERVICES_P2P") || sql.contains("SERVICES_PPM"))) {
			hackLog.write(getClass().getSimpleName()+".processQuery: column list");
			marker="AND UPPER(A.TABLE_NAME) = UPPER('";
			// The text between the marker and the next quote is taken: for AND UPPER(A.TABLE_NAME)
			// = UPPER('orders#') the service is orders#.
			service=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			service=service.substring(0,service.indexOf("'"));
			
			marker="AND A.owner='";
			pillar=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			pillar=pillar.substring(0,pillar.indexOf("'"));
			hackLog.write(getClass().getSimpleName()+".processQuery: column list "+pillar+"."+service);
			try {
				return processColumnList(pillar,service);
			} catch (RestException e) {
				return makeExceptionFile(e);
			}
		}
	
		
		// The table name comes from the first quoted literal after COLLATION( and the pillar from
		// the literal compared with the TABLE_SCHEMA cast.
		if(sql.startsWith("select INDEX_NAME, INDEX_TYPE, COLUMN_NAME, SEQ_IN_INDEX, NON_UNIQUE, COLLATION, CARDINALITY, SUB_PART, \n" + 
				"PACKED, NULLABLE, COMMENT FROM INFORMATION_SCHEMA.STATISTICS \n" + 
				"WHERE (COLLATION(")) {
			hackLog.write(getClass().getSimpleName()+".processQuery: indexes list");
			marker="WHERE (COLLATION('";
			service=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			service=service.substring(0,service.indexOf("'"));
			
			marker="cast(TABLE_SCHEMA as binary) = '";
			pillar=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			pillar=pillar.substring(0,pillar.indexOf("'"));
			hackLog.write(getClass().getSimpleName()+".processQuery: index list "+pillar+"."+service);
			try {
				return processIndexList(pillar,service);
			} catch (RestException e) {
				return makeExceptionFile(e);
			}
		}
		// The constraint query names its table and schema after the WHERE, read below.
		if(sql.startsWith("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS")) {
			hackLog.write(getClass().getSimpleName()+".processQuery: constraint list");
			marker="WHERE TABLE_NAME = '";
			service=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			service=service.substring(0,service.indexOf("'"));
			
			marker="AND cast(TABLE_SCHEMA as binary) = '";
			pillar=sql.substring(sql.toUpperCase().indexOf(marker.toUpperCase())+marker.length());
			pillar=pillar.substring(0,pillar.indexOf("'"));
			hackLog.write(getClass().getSimpleName()+".processQuery: constraint list "+pillar+"."+service);
			try {

				return processConstraintList(pillar,service);

			} catch (RestException e) {
				return makeExceptionFile(e);
			}
		}
		
		File output=null;
			try {
				String serviceSql = sql;
				// The wrapped text is parsed only to decide the statement kind; sql itself stays
				// unwrapped, the report branches below wrap it again themselves, and the REST
				// branch runs it as rewritten.
				if(isRestricted==true) {
					serviceSql="select * from ( "+sql+" ) where rownum<11";
				}
				hackLog.write(getClass().getSimpleName()+".processQuery: statement "+serviceSql);
				SqlStatementProcessor parserUtil = new SqlStatementProcessor();
				// Set operations and non-select statements do not parse as PlainSelect, so they go
				// to the report branch at the end.
				Statement statement = CCJSqlParserUtil.parse(serviceSql);
				if(statement instanceof PlainSelect) {
					PlainSelect select = (PlainSelect)statement;
					parserUtil.parseSelect(select);
					
					LinkedHashMap<String, SqlStatementTable> tables = parserUtil.getFromTables();
					
					boolean hasService=false;
					ReadFusionEndpoints.RestTask task=null;
					// A FROM entry counts as a service when its key or its table name ends in '#'.
					// The key is tried first, then the name, and checkTable holds whichever text
					// is later replaced in sql. The variable task keeps only the last such entry's
					// lookup, so the test after the loop reflects that entry.
					for(String sqlTable:tables.keySet()) {
						String checkTable=null;
						if(sqlTable.endsWith("#") || tables.get(sqlTable).getName().endsWith("#")) {
							hasService=true;
							checkTable=sqlTable;
							
							task = getTask(sqlTable);
							if(task==null) {
								checkTable=tables.get(sqlTable).getName();
								task = getTask(tables.get(sqlTable).getName());
							}
							if(task!=null) {
								for(ReadFusionEndpoints.RestEndpoint restEnd:task.endpointList) {
									if(!"GET".endsWith(restEnd.method.toUpperCase())) {
										continue;
									}
									// Unlike the describe path, the cut here is at the first '{'.
									// For example /api/orders/{id} gives /api/orders and then
									// REST__api_orders, the leading slash becoming the second
									// underscore. The replace swaps every occurrence of the table
									// text, so the same text elsewhere in the statement changes
									// too.
									String restName = restEnd.path.substring(0,(restEnd.path.indexOf("{")>0?restEnd.path.indexOf("{"):restEnd.path.length()));
									if(restName.endsWith("/")) {
										restName=restName.substring(0,restName.length()-1);
									}
									restName="REST_"+restName.replace("/","_");
									restName=com.fenvenex.utilities.StringUtil.swapVersionLatest(restName, "_");
									sql=sql.replace(checkTable, restName);
									// Only the first GET endpoint names the resource.
									break;
								}
							}
						}
					}

					if(hasService==true && task!=null) {
						RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
						parserUtil = new SqlStatementProcessor();
						absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
						
						output = abst.toXmlFile();
						
					} else {
						if(hasService==true && task==null) {
							output=makeExceptionFile("Invalid","No supporting task");
						} else {
							if(isRestricted==true) {
								sql="select * from ( "+sql+" ) where rownum<11";
							}
							hackLog.write(getClass().getSimpleName()+".runreport: ["+sql+"]");
							// Without a cert UUID, a blank or localhost host is replaced by the
							// database value and no validation runs, while any other host is
							// validated first; with a cert UUID neither step runs. The host change
							// is made on sourceHost and stays.
							if(!StringUtil.isValid(sourceHost.getCertUUID())) {
								if(!StringUtil.isValid(sourceHost.getHost()) ) {
									sourceHost.setHost(sourceHost.getDatabase());
								}else if(sourceHost.getHost().equalsIgnoreCase("localhost")) {
									sourceHost.setHost(sourceHost.getDatabase());
								}else if(!StringUtil.isValid(sourceHost.getCertUUID())) {
									runner.validate(false);
								}
							}
							// The SQL travels base64-encoded to the report runner with xml as the
							// output format; the returned file is the answer.
							output = runner.runReport(null,"xml", Base64Util.encode64(sql));
							hackLog.write(getClass().getSimpleName()+".processQuery: ["+output.getAbsolutePath()+"]");
						}
					}
				} else {
					// Statements that are not plain selects are validated and sent to the report
					// runner as well.
					if(isRestricted==true) {
						sql="select * from ( "+sql+" ) where rownum<11";
					}
					hackLog.write(getClass().getSimpleName()+".runreport: ["+sql+"]");
					runner.validate(false);
					output = runner.runReport(null,"xml", Base64Util.encode64(sql));
					hackLog.write(getClass().getSimpleName()+".processQuery: ["+output.getAbsolutePath()+"]");
				}
			} catch (IOException e) {
				output = makeExceptionFile(e);
			} catch (XMLException e) {
				output = makeExceptionFile(e);
			} catch (OracleSaasException e) {
				output = makeExceptionFile(e);
			} catch (JSQLParserException e) {
				output = makeExceptionFile(e);
			}

		return output;
	}

	/**
	 * Turns a task and a stack of parsed conditions into a REST path. With no conditions it
	 * returns the base resource name from the first GET endpoint, built as in checkService.
	 * Otherwise it pairs condition columns with their values and fills the placeholders of the
	 * first GET endpoint whose placeholder count equals the number of columns. When no endpoint
	 * matches, it returns an empty string.
	 */
	public String resolveRestEndpoint(String type, ReadFusionEndpoints.RestTask task, Stack<absSqlOperation> operations) {
		absSqlOperation popped;
		String answer="";
		LinkedHashMap<String,String> operands = new LinkedHashMap<String,String>();
		LinkedList<String> distinctOperands = new LinkedList<String>();
		String curcol;
		
		if(operations.isEmpty()) {
			for(ReadFusionEndpoints.RestEndpoint restEnd:task.endpointList) {
				if("GET".endsWith(restEnd.method.toUpperCase())) {
					answer=restEnd.path.substring(0,(restEnd.path.indexOf("{")>0?restEnd.path.indexOf("{"):restEnd.path.length()));
					if(answer.endsWith("/")) {
						answer=answer.substring(0,answer.length()-1);
					}
					answer="REST_"+answer.replace("/","_");
					// The rename works like this: REST__api_x.y_orders keeps REST__api_ from
					// before the first dot and _orders from after the last dot, and joins them
					// with latest, giving REST__api_latest_orders.
					if(answer.indexOf(".")>0) {
						String left = answer.substring(0,answer.indexOf("."));
						String right = answer.substring(answer.lastIndexOf("."));
						left=left.substring(0,left.lastIndexOf("_")+1);
						right=right.substring(right.indexOf("_"));
						answer=left+"latest"+right;
					}
					break;
				}
			}
			return answer;
		}
		String part=null;
        @SuppressWarnings("unchecked")
		Stack<absSqlOperation> cloned = (Stack<absSqlOperation>) operations.clone();
        curcol=null;
        int count;
        String start;
        // A SqlResult names the current column and is appended to distinctOperands, repeats
        // included. Each SqlValues after it stores its values under that column, a later value
        // replacing an earlier one, so a list keeps only its last value. Values popped before any
        // SqlResult are stored under a null key.
        while (cloned.isEmpty() == false) {
        	popped = cloned.pop();

            if (popped instanceof SqlOperation) {
            	
    		} else if (popped instanceof SqlValues) {
    			SqlValues curValues = (SqlValues) popped;
    			
    			for(String ss:curValues.getValues()) {
    				operands.put(curcol, ss);
    			}
    		} else if (popped instanceof SqlResult) {
    			SqlResult curResult = (SqlResult) popped;
    			
    			curcol=curResult.getColumn();
    			distinctOperands.add(curcol);
    			
    		} else if (popped instanceof SqlTableCol) {
    			
    		}
        }
        
 
        for(ReadFusionEndpoints.RestEndpoint restEnd:task.endpointList) {
			if("GET".endsWith(restEnd.method.toUpperCase())) {
				part=restEnd.path;
				 count=0;
				 // Counts the '{' characters in the path; a path such as
				 // /orders/{id}/lines/{lineId} gives 2.
				 while(part.indexOf("{")>=0) {
					 count++;
					 part=part.substring(part.indexOf("{")+1);
				 }
				
				if(count==distinctOperands.size()) {
					System.out.println(restEnd.path);
					answer=restEnd.path;
					// Placeholders are filled left to right by column order, not by name: with
					// columns OrderId then LineId holding 5 and 9, the example path becomes
					// /orders/5/lines/9. A column without a value puts the text null into the
					// path.
					for(int xx=0;xx<count;xx++) {
						String oper = distinctOperands.get(xx);
						start=answer.substring(0,answer.indexOf("{"));
						start=start+operands.get(oper);
						start=start+answer.substring(answer.indexOf("}")+1);
						answer=start;
					}
					
					break;
				}
			}
		}

		return answer;
	}
	/**
	 * Runs one chunked query on its own thread, using the enclosing processor's runChunker,
	 * stopChunker and makeExceptionFile. Callers read isRunning and getResult. Before threadMain
	 * starts, isRunning is already false and getResult null, so isRunning alone cannot tell a
	 * thread that has not started from one that has finished.
	 */
	public class queryThread extends Thread {
	    private Boolean m_keepRunning = true;
	    private String uuid,sql;
	    private SaasGenericQuery runner;
		private File fileResult;
		private Boolean m_isRunning=false;

	    public queryThread(String uuid, String sql, SaasGenericQuery runner) {
			this.uuid=uuid;
			this.sql=sql;
			this.runner=runner;
	    }
	    public File getResult() {
	    	return fileResult;
	    }
	    public boolean isRunning() {
	    	return m_isRunning;
	    }

	    /**
	     * Stops in two ways: kill clears the run flag, and setting the enclosing stopChunker makes
	     * runChunker drop its gathered chunks at the next chunk boundary. A report already in
	     * flight finishes first.
	     */
	    public void cancel() {
	    	kill();
	    	synchronized (m_isRunning) {
	    		m_isRunning=false;
			}
	    	synchronized (stopChunker) {
	    		stopChunker=true;
			}
	    }

	    /**
	     * Calls the threadStop hook and clears m_keepRunning under its lock. The chunk loop reads
	     * stopChunker, not this flag, so kill alone does not end a running chunk loop.
	     */
	    public void kill() {
	    	try {
	    		synchronized (m_keepRunning) {
	    			absCcLogging.trace(this, "CcThread: [" + this.toString() + "] completed.");
	    			threadStop();
	    			m_keepRunning = false;
				}
			} catch (Exception e) {
				absCcLogging.error(this, e);
			}
	    }


		public void run() {
			try {
	    		synchronized (m_keepRunning) {
	    			m_keepRunning = true;
				}
				absCcLogging.trace(this, "CcThread: [" + this.toString() + "] started.");
				threadMain();
			} catch (Exception e) {
				absCcLogging.error(this, e);
				e.printStackTrace();
			}
		}
	 	/**
	 	 * Stores the chunked result in fileResult, or an exception file for any Throwable, and
	 	 * clears m_isRunning on every exit path through finally.
	 	 */
	 	public void threadMain() {
	 		try {
	 			synchronized (m_isRunning) {
					m_isRunning=true;
				}
				fileResult = runChunker(sql,runner);
				synchronized (m_isRunning) {
					m_isRunning=false;
				}
			} catch (Exception e) {
				absCcLogging.error(this, e);
				fileResult = makeExceptionFile(e);
			} catch (Throwable e) {
				absCcLogging.error(this, e);
				fileResult =makeExceptionFile(e);
			} finally {
				synchronized (m_isRunning) {
					m_isRunning=false;
				}
			}
	    }
		
		/**
		 * Hook run by kill under the m_keepRunning lock; it does nothing here.
		 */
		protected void threadStop() {
		}
	    /**
	     * Reports the run flag; an exception while reading it is logged and read as false.
	     */
	    protected boolean keepRunning() {
	        try {
	        	synchronized (m_keepRunning) {
	        		return m_keepRunning;
				}
	        } catch (Exception e) {
	            absCcLogging.error(this, e);
			}
	        return false;
	    }
	     
	}

	/**
	 * Maps an UPDATE, DELETE or INSERT on a '#' table to the REST resource for its method and runs
	 * it through SqlStatementProcessor. Unlike processQuery, the text skips SqlMap.checkQuery and
	 * only merges request parameters. It returns 1 after a call with no reported error and 0 when
	 * the statement kind or table has no REST mapping; it does not count affected rows.
	 */
	@Override
	public int processUpdate() throws SQLException {
		hackLog.write(getClass().getSimpleName()+".processUpdate: "+sourceHost);
		try {
			String sql = query;
			if(StringUtil.isValid(requestParms)) {
				sql = SqlMap.makeSql(sql, requestParms);
			}
			SqlStatementProcessor parserUtil = new SqlStatementProcessor();
			Statement statement = CCJSqlParserUtil.parse(sql);
			hackLog.write(getClass().getName()+".processUpdate, parsed ["+statement.getClass().getName()+"]");
			if(statement instanceof Update) {
				hackLog.write(getClass().getSimpleName()+".processUpdate: is Update");
				Table table=  ((Update)statement).getTable();
				String sqlTable = table.getName();
		        Expression where = ((Update) statement).getWhere();
		        if(where instanceof AndExpression) {
			        String field="";
			        String value="";
		            AndExpression exp = (AndExpression) where;
		            if(exp.getLeftExpression() instanceof Column) {
		            	field=((Column)exp.getLeftExpression()).getColumnName();
					} else if(exp.getLeftExpression() instanceof LongValue) {
		            	value =((LongValue)exp.getLeftExpression()).getStringValue();
					} else if(exp.getLeftExpression() instanceof StringValue) {
		            	value =((StringValue)exp.getLeftExpression()).getValue();
					}
		            if(exp.getRightExpression() instanceof Column) {
		            	field=((Column)exp.getRightExpression()).getColumnName();
					} else if(exp.getRightExpression() instanceof LongValue) {
		            	value =((LongValue)exp.getRightExpression()).getStringValue();
					} else if(exp.getRightExpression() instanceof StringValue) {
		            	value =((StringValue)exp.getRightExpression()).getValue();
					}
		        } else if(where instanceof InExpression) {
		        	InExpression expression = (InExpression)where;
				} else if(where instanceof EqualsTo) {
					EqualsTo to = (EqualsTo)where;
				} else if(where instanceof NotEqualsTo) {
		        	NotEqualsTo to = (NotEqualsTo)where;
				} else if(where instanceof ParenthesedSelect) {
					ParenthesedSelect select = (ParenthesedSelect)where;
				} else if(where instanceof ParenthesedExpressionList) {
			        ParenthesedExpressionList list = (ParenthesedExpressionList)where;
				} else if(where instanceof Function) {
		            Function function = (Function)where;
				} 
				// Update and insert look up the endpoint by PATCH, delete by DELETE; a table without '#'
				// or without that endpoint returns 0 without any call.
				String serviceName = checkService(sqlTable,"PATCH");
				if(StringUtil.isValid(serviceName)==false) {
					return 0;
				}
				// Every occurrence of the table text in the statement is replaced with the REST
				// resource name, as in processQuery.
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				hackLog.write(getClass().getSimpleName()+".processUpdate: 1145");
				// An error comes back as a result table named top whose first row holds an
				// XXERRORXX key, with the text under Message; that text becomes the SQLException.
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
			} else if(statement instanceof Delete) {
				hackLog.write(getClass().getSimpleName()+".processUpdate: is Delete");
				Table table=  ((Delete)statement).getTable();
				String sqlTable = table.getName();
				String serviceName = checkService(sqlTable,"DELETE");
				if(StringUtil.isValid(serviceName)==false) {
					return 0;
				}
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
			} else if(statement instanceof Insert) {
				hackLog.write(getClass().getSimpleName()+".processUpdate: is Insert");
				Table table=  ((Insert)statement).getTable();
				String sqlTable = table.getName();
				String serviceName = checkService(sqlTable,"PATCH");
				if(StringUtil.isValid(serviceName)==false) {
					return 0;
				}
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				// For inserts, an error can also arrive as a table named exception, whose first
				// row's Message is thrown.
				if(abst!=null && "exception".equalsIgnoreCase(abst.getTableName())) {
					hackLog.write(getClass().getSimpleName()+".processUpdate: "+abst.getRows().get(0).get("Message"));
					throw new SQLException((String) abst.getRows().get(0).get("Message"));
				}
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
			} else {
				return 0;
			}
		} catch (JSQLParserException e) {
			hackLog.write(getClass().getSimpleName()+".processUpdate: JSQLParserException");
			hackLog.write(e);
			if(e.getMessage().contains(":")) {
				throw new SQLException(e.getMessage().substring(e.getMessage().indexOf(":")+1).trim());
			} else {
				throw new SQLException(e.getMessage());
			}
		}
	
		return 1;
	}

	/**
	 * Returns 1 without running anything.
	 */
	public int processPreparedStatement() throws SQLException {
		
		return 1;
	}

	/**
	 * Gives the REST resource name for a '#' table and a method, or null when the name lacks '#',
	 * no pillar has the task, or no endpoint matches. The test is restType.endsWith on the
	 * upper-cased endpoint method, so PATCH selects a PATCH endpoint. The path is cut at its first
	 * '{' and renamed as in resolveRestEndpoint.
	 */
	private String checkService(String sqlTable,String restType) {
		String answer=null;
		if(sqlTable.endsWith("#")) {
			ReadFusionEndpoints.RestTask task = getTask(sqlTable);
			if(task!=null) {
				for(ReadFusionEndpoints.RestEndpoint restEnd:task.endpointList) {
					if(restType.endsWith(restEnd.method.toUpperCase())) {
						String restName = restEnd.path.substring(0,(restEnd.path.indexOf("{")>0?restEnd.path.indexOf("{"):restEnd.path.length()));
						if(restName.endsWith("/")) {
							restName=restName.substring(0,restName.length()-1);
						}
						restName="REST_"+restName.replace("/","_");
						if(restName.indexOf(".")>0) {
							String left = restName.substring(0,restName.indexOf("."));
							String right = restName.substring(restName.lastIndexOf("."));
							left=left.substring(0,left.lastIndexOf("_")+1);
							right=right.substring(right.indexOf("_"));
							restName=left+"latest"+right;
						}
						answer=restName;
						break;
					}
				}
			}
		}
		return answer;
	}
	/**
	 * Runs the same mapping as processUpdate but answers with text: "1" after a delete, "true"
	 * after an insert or update, "0" or "false" when no REST mapping exists, and "0" for other
	 * statements. A parse failure is returned as its message text rather than thrown.
	 */
	@Override
	public String processExecute() throws SQLException {
		hackLog.write(getClass().getSimpleName()+".processExecute: "+sourceHost);
		try {
			String sql = query;
			if(StringUtil.isValid(requestParms)) {
				sql = SqlMap.makeSql(sql, requestParms);
			}
			SqlStatementProcessor parserUtil = new SqlStatementProcessor();
			Statement statement = CCJSqlParserUtil.parse(sql);
			if(statement instanceof Delete) {
				Table table=  ((Delete)statement).getTable();
				String sqlTable = table.getName();
				String serviceName = checkService(sqlTable,"DELETE");
				if(StringUtil.isValid(serviceName)==false) {
					return "0";
				}
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
				return "1";
			} else if(statement instanceof Insert) {
				Table table=  ((Insert)statement).getTable();
				String sqlTable = table.getName();
				String serviceName = checkService(sqlTable,"PATCH");
				if(StringUtil.isValid(serviceName)==false) {
					return "false";
				}
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				if(abst!=null && "exception".equalsIgnoreCase(abst.getTableName())) {
					throw new SQLException((String) abst.getRows().get(0).get("Message"));
				}
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
				return "true";
			} else if(statement instanceof Update) {
				Table table=  ((Update)statement).getTable();
				String sqlTable = table.getName();
				String serviceName = checkService(sqlTable,"PATCH");
				if(StringUtil.isValid(serviceName)==false) {
					return "false";
				}
				sql=sql.replace(sqlTable, serviceName);
				RestBasicCredentials bc = new RestBasicCredentials(0, sourceHost.getUser(), sourceHost.getPass());
				parserUtil = new SqlStatementProcessor();
				absTable abst = parserUtil.runStatement(sql,"https://"+sourceHost.getHost(),bc);
				if(abst!=null && "exception".equalsIgnoreCase(abst.getTableName())) {
					throw new SQLException((String) abst.getRows().get(0).get("Message"));
				}
				if(abst!=null && abst.getTableName().equalsIgnoreCase("top") && abst.getRows().size()> 0 ) {
					absRow rr = abst.getRows().get(0);
					if(rr.containsKey("XXERRORXX")) {
						String message = (String) rr.get("Message");
						hackLog.write(getClass().getSimpleName()+".processUpdate: "+message);
						throw new SQLException(message);
					}
				}
				return "true";
			} else {
				return "0";
			}
		} catch (JSQLParserException e) {
			if(e.getMessage().contains(":")) {
				return e.getMessage().substring(e.getMessage().indexOf(":")+1).trim();
			}
			return e.getMessage();
		}
	}

	/**
	 * Locale.ROOT keeps the upper-casing fixed under any default locale, so the marker is found in
	 * any letter case.
	 */
	private boolean isChunking(String sql) {
		if(sql.toUpperCase(Locale.ROOT).contains("/*CHUNK")) {
			return true;
		}
		return false;
	}
	private File validChunkQuery(String sql) throws IOException {
		File answer=null;
		int from=0;
		int loc;
		loc = sql.indexOf("*", from);
		while(loc>=0) {
			if(loc==0) {
				answer = FileUtil.createTempFile("error", ".xml");
				FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<ROW><ERROR>Invalid Chunking Query</ERROR>"+
						"<MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
				return answer;
			}
			if(sql.charAt(loc-1)=='.' || sql.charAt(loc-1)=='/' || sql.charAt(loc+1)=='/' ) {
				from=loc+1;
				loc = sql.indexOf("*", from);
			} else {
				answer = FileUtil.createTempFile("error", ".xml");
				FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, ("<ROW><ERROR>Invalid Chunking Query</ERROR>"+
						"<MESSAGE>A Chunking query cannot use unqualified * select clauses.</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
				FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
				return answer;
			}
		}
		String chunkSql=sql;
		loc=chunkSql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK");
		String part = chunkSql.substring(loc);
		int end=part.lastIndexOf("*/");
				
		String inner = part.substring("/*CHUNK".length(),end);
		inner=inner.trim().replaceAll("\\s+", ":");
		ArrayList<String> parts = StringSplitter.split(inner,':');
		if(parts.size()<2) {
			answer = FileUtil.createTempFile("error", ".xml");
			FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
			FileUtil.appendBytesToFile(answer, ("<ROW><ERROR>Invalid Chunking Query</ERROR>"+
					"<MESSAGE>A Chunking query must be of the form /*CHUNK [qual].[field] [chunk size]*/</MESSAGE></ROW>").getBytes(StandardCharsets.UTF_8));
			FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
			return answer;
		}
		return null;
	}
	/**
	 * Runs a chunked query. The original statement is wrapped so that each row's chunk number is a
	 * dense rank over the hint field, divided by the chunk size and rounded up. Chunks 1, 2, 3 and
	 * so on are then fetched as separate reports until one comes back empty, and the rows of all
	 * chunks are merged into one rowset file. Failures inside the run come back as exception
	 * files.
	 */
	private File runChunker(String sql, SaasGenericQuery runner) throws SQLException, IOException {
		// A restricted query comes cut to 10 rows, which need no chunks: it runs as one report.
		File errorCheck = isRestricted ? null : validChunkQuery(sql);
		if(errorCheck!=null) {
			return errorCheck;
		}
		try {
			validate(false);
			if(isRestricted==true) {
				return runner.runReport(null,"xml", Base64Util.encode64(sql));
			}
			String chunkSql=sql;
			int loc=chunkSql.toUpperCase(Locale.ROOT).indexOf("/*CHUNK");
			String part = chunkSql.substring(loc);
			int end=part.lastIndexOf("*/");
					
			String inner = part.substring("/*CHUNK".length(),end);
			inner=inner.trim().replaceAll("\\s+", ":");
			ArrayList<String> parts = StringSplitter.split(inner,':');
			String newQuery="SELECT * FROM (";
			
			int selectLoc=chunkSql.toUpperCase(Locale.ROOT).indexOf("SELECT");
			// With hint o.order_id 500, rows holding the 1st to 500th distinct order_id get
			// BRIDGE_CHUNK 1 and the next 500 values get 2. Because the rank counts distinct
			// values, rows sharing a value land in the same chunk, so a chunk can hold more than
			// 500 rows.
			newQuery=newQuery+("SELECT CEIL((dense_rank() OVER(order by "+parts.get(0)+")) / " + parts.get(1)+") BRIDGE_CHUNK, ");
			// Everything after the first SELECT anywhere in the text becomes the inner select list
			// and body; the hint stays inside it as a comment, and every ';' is removed.
			String noSel = chunkSql.substring(selectLoc+"SELECT".length());
			noSel=noSel.replaceAll(";", "");
			newQuery=newQuery+noSel;
			newQuery=newQuery+" ) WHERE BRIDGE_CHUNK=<<chunk>>";
			
			int chunkNum=1;
			String encodedQuery;
			File chunkFile,chunkRows;
			ArrayList<File> chunkFiles = new ArrayList<File>();
			while(true) {
				encodedQuery = newQuery.replaceAll("<<chunk>>", Integer.toString(chunkNum));
				
				chunkFile = runner.runReport(null,"xml", Base64Util.encode64(encodedQuery));

				// Chunk numbers run without gaps from 1, so the first chunk with no rows marks the
				// end; content of 20 bytes or less between the ROWSET tags counts as empty. Each
				// report file is deleted once its rows are copied out.
				chunkRows=FileUtil.contentBetween("<ROWSET>","</ROWSET>",chunkFile);
				FileUtil.delete(chunkFile);
				if(chunkRows.length()>20) {
					chunkFiles.add(chunkRows);
				} else {
					break;
				}
				chunkNum++;
				// A stop request is seen only here, after a chunk has been stored; the chunk files
				// gathered so far are deleted.
				synchronized (stopChunker) {
					if(stopChunker==true) {
						for(File ff:chunkFiles) {
							FileUtil.delete(ff);
						}
						break;
					}
				}
			}

			return mergeFiles(chunkFiles);
			
		} catch (IOException e) {
			return makeExceptionFile(e);
		} catch (XMLException e) {
			return makeExceptionFile(e);
		} catch (OracleSaasException e) {
			return makeExceptionFile(e);
		} catch (Exception e) {
			return makeExceptionFile(e);
		} catch (Throwable e) {
			return makeExceptionFile(e);
		}
	}
	/**
	 * Wraps the chunk contents in one ROWSET in list order, deleting each chunk file after copying
	 * it; an empty list gives an empty ROWSET.
	 */
	private File mergeFiles(ArrayList<File> files) throws IOException {
		File answer = FileUtil.createTempFile("data", ".xml");
		FileUtil.writeBytesToFile(answer, "<ROWSET>".getBytes(StandardCharsets.UTF_8));
		for(File ff:files) {
			FileUtil.mergeFiles(answer, ff);
			FileUtil.delete(ff);
		}
		FileUtil.appendBytesToFile(answer, "</ROWSET>".getBytes(StandardCharsets.UTF_8));
		return answer;
	}

}
