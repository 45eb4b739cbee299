package com.lorrevex.cloudjdbc.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SqlMapSaasTest {

	// as ProcessorOracleSaaS.processQuery maps a query: SqlMap.checkQuery, then SqlMap.makeSql
	private static String map(String sql, String params) {
		return SqlMap.makeSql(SqlMap.checkQuery("saas", sql), params);
	}

	@Test
	void mapsAClientCatalogueQueryToItsDictionaryQuery() {
		String tool = "SELECT COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, DATA_TYPE, NUMERIC_PRECISION,\r\n"
				+ "\tNUMERIC_SCALE, COLUMN_COMMENT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_CATALOG LIKE ?\r\n"
				+ "\tAND COLUMN_NAME LIKE ? AND DATA_TYPE LIKE ? AND TABLE_NAME = ? AND TABLE_SCHEMA = ? ORDER BY ORDINAL_POSITION ";
		String params = "<params><parm><num>5</num><value>SERVICES_FSCM</value></parm>"
				+ "<parm><num>4</num><value>Banks#</value></parm><parm><num>1</num><value>%</value></parm>"
				+ "<parm><num>2</num><value>%</value></parm><parm><num>3</num><value>%</value></parm></params>";
		// The XML gives the values out of order, and each goes to its num. The expected text
		// assumes the dictionary query's first three '?' take the '%' values, and that upper(?)
		// and owner=? come after them and take 4 and 5.
		String expected = SqlMapSaas.colqueryActual.replaceFirst("\\?", "'%'").replaceFirst("\\?", "'%'").replaceFirst("\\?", "'%'")
				.replace("upper(?)", "upper('Banks#')").replace("owner=?", "owner='SERVICES_FSCM'");
		assertEquals(expected, map(tool, params));

		// A quote inside a value is doubled, so O'BRIEN becomes 'O''BRIEN' inside the literal.
		assertEquals("SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = 'O''BRIEN'",
				map(absBaseMap.viewsquery, "<params><parm><num>1</num><value>O'BRIEN</value></parm></params>"));
		// anything else passes through, without backticks
		assertEquals("select a from t", SqlMap.checkQuery("saas", "select `a` from t"));
		// Backticks are stripped only for saas; orabi keeps them.
		assertEquals("select `a` from t", SqlMap.checkQuery("orabi", "select `a` from t"));
	}

	@Test
	void eachClientQueryTakesAsManyParametersAsItsDictionaryQuery() {
		String[][] pairs = { { absBaseMap.schemaquery, SqlMapSaas.schemaqueryActual }, { absBaseMap.tablesquery, SqlMapSaas.tablesqueryActual },
				{ absBaseMap.viewsquery, SqlMapSaas.viewsqueryActual }, { absBaseMap.viewcolsquery, SqlMapSaas.viewcolsqueryActual },
				{ absBaseMap.colquery, SqlMapSaas.colqueryActual }, { absBaseMap.viewcolmetaquery, SqlMapSaas.viewcolmetaqueryActual },
				{ absBaseMap.viewdefinitionquery, SqlMapSaas.viewdefinitionqueryActual },
				{ absBaseMap.viewproceduresquery, SqlMapSaas.viewproceduresqueryActual },
				{ absBaseMap.viewfunctionsquery, SqlMapSaas.viewfunctionsqueryActual },
				{ absBaseMap.viewtriggersquery, SqlMapSaas.viewtriggersqueryActual },
				{ absBaseMap.proceduredefquery, SqlMapSaas.proceduredefqueryActual } };
		for (String[] pair : pairs) {
			assertEquals(pair[1], SqlMapSaas.checkQuery(pair[0]));
			// makeSql fills placeholders by number. A dictionary query with a different count of
			// '?' would leave one unfilled or a value unused.
			assertEquals(pair[1].chars().filter(c -> c == '?').count(), pair[0].chars().filter(c -> c == '?').count(), pair[0]);
		}
	}
}
