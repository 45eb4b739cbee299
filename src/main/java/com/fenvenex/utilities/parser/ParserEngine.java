/*
 * Wraps one parser engine chosen by number and forwards parsing, table retrieval and settings to
 * it. A constructor picks the JSON, XML, delimited, fixed or SqlLoader engine from parserType and
 * hands it parseType. parse then fills the engine's tables, and getTables returns them from the
 * engine. The flag setters keep a copy here and pass it on whenever an engine exists.
 */
package com.fenvenex.utilities.parser;

import com.fenvenex.utilities.parser.delimited.DelimitedParserEngine;
import com.fenvenex.utilities.parser.fixed.FixedParserEngine;
import com.fenvenex.utilities.parser.json.JsonParserEngine;
import com.fenvenex.utilities.parser.sqlloader.SqlLoaderParserEngine;
import com.fenvenex.utilities.parser.table.TableParseException;
import com.fenvenex.utilities.parser.table.absParserEngine;
import com.fenvenex.utilities.parser.table.absTable;
import com.fenvenex.utilities.parser.xml.XmlParserEngine;

import java.io.InputStream;
import java.sql.Connection;
import java.util.LinkedHashMap;

public class ParserEngine {

	private absParserEngine engine = null;

	protected String loadUUID = null;
	private boolean trimFields = false;
	private boolean truncate = false;
	private boolean replace = false;

	/**
	 * parserType 0 to 4 selects the engine. Any other value leaves engine null, and parse and
	 * getTables then throw TableParseException. parseType goes to the engine unchanged: for the
	 * delimited engine, 1, 3 and 4 build rows, 3 and 4 also call assertRow and closeTables, and 4
	 * does not add rows to the table.
	 */
	public ParserEngine(int parserType, int parseType) {
		switch (parserType) {
		case 0:
			engine = new JsonParserEngine(parseType);
			break;
		case 1:
			engine = new XmlParserEngine(parseType);
			break;
		case 2:
			engine = new DelimitedParserEngine(parseType);
			break;
		case 3:
			engine = new FixedParserEngine(parseType);
			break;
		case 4:
			engine = new SqlLoaderParserEngine(parseType);
			break;
		}
	}

	public ParserEngine(int parserType, int parseType, Connection connection) {
		switch (parserType) {
		case 0:
			engine = new JsonParserEngine(parseType);
			break;
		case 1:
			engine = new XmlParserEngine(parseType);
			break;
		case 2:
			engine = new DelimitedParserEngine(parseType);
			break;
		case 3:
			engine = new FixedParserEngine(parseType);
			break;
		case 4:
			engine = new SqlLoaderParserEngine(parseType);
			break;
		}
		engine.setConnection(connection);

	}

	public ParserEngine(int parserType, int parseType, Connection connection, String loadUUID) {
		// Every engine receives the load id, so each row's RI_LOAD_NUM carries it.
		this.loadUUID = loadUUID;
		switch (parserType) {
		case 0:
			engine = new JsonParserEngine(parseType);
			engine.setLoadUUID(this.loadUUID);
			break;
		case 1:
			engine = new XmlParserEngine(parseType);
			engine.setLoadUUID(this.loadUUID);
			break;
		case 2:
			engine = new DelimitedParserEngine(parseType);
			engine.setLoadUUID(this.loadUUID);
			break;
		case 3:
			engine = new FixedParserEngine(parseType);
			engine.setLoadUUID(this.loadUUID);
			break;
		case 4:
			engine = new SqlLoaderParserEngine(parseType);
			engine.setLoadUUID(this.loadUUID);
			break;
		}
		engine.setConnection(connection);
		// trimFields still holds its default false at this point, so the engine starts with
		// trimming off until setTrimFields is called.
		engine.setTrimFields(trimFields);

	}

	public void setLoadUUID(String loadUUID) {
		this.loadUUID = loadUUID;
		if (engine != null) {
			engine.setLoadUUID(this.loadUUID);
		}
	}

	public void parse(InputStream input) throws TableParseException {
		if (engine != null) {
			engine.parse(input);
		} else {
			throw new TableParseException("No Engine Started");
		}
	}

	public LinkedHashMap<String, absTable> getTables() throws TableParseException {
		if (engine != null) {
			return engine.getTables();
		} else {
			throw new TableParseException("No Engine Started");
		}
	}

	public absParserEngine getEngine() {
		return this.engine;
	}

	/**
	 * @param trimFields the trimFields to set
	 */
	public void setTrimFields(boolean trimFields) {
		// For the delimited engine this flag reaches DelimitedParser, which trims a field value as
		// each field event is built, if StringUtil.isValid accepts the value.
		this.trimFields = trimFields;
		if (engine != null) {
			engine.setTrimFields(this.trimFields);
		}
	}

	/**
	 * @param truncate the truncate to set
	 */
	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
		if (engine != null) {
			engine.setTruncate(this.truncate);
		}
	}

	/**
	 * @param replace the replace to set
	 */
	public void setReplace(boolean replace) {
		this.replace = replace;

		if (engine != null) {
			engine.setReplace(this.replace);
		}
	}
	
	/**
	 * Unlike the flag setters, these three call the engine directly, so they expect a constructor
	 * to have created one.
	 */
	public void setConnection(Connection connection) {
		engine.setConnection(connection);
	}

	public void setSchema(String schema) {
		engine.setSchema(schema);
	}

	public void setPrefix(String prefix) {
		engine.setPrefix(prefix);
	}

}
