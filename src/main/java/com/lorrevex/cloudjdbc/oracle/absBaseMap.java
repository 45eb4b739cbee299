package com.lorrevex.cloudjdbc.oracle;

/**
 * The metadata queries a database client tool sends to list schemas, tables, views, columns and
 * routines, in the information_schema form. SqlMapSaas answers each with its *Actual Oracle
 * dictionary query, which takes the same number of "?" parameters in the same order.
 */
public abstract class absBaseMap
{
   /**
    * Each query below names its "?" parameters in binding order, and the SqlMapSaas counterpart
    * must bind the same values in that order. The column and view-definition queries take their
    * LIKE patterns first and the exact table or view and schema last; a "%" pattern matches every
    * value. tablesquery keeps only 'BASE TABLE' rows, so views come only from viewsquery.
    * proceduredefquery matches SPECIFIC_NAME, the column the procedure and function lists return,
    * so a name from those lists can be passed back unchanged. This first query takes no
    * parameters.
    */
   public static String schemaquery = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA ORDER BY SCHEMA_NAME";

   /** ? = schema */
   public static String tablesquery = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES\n" +
                                      " WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE'\n" +
                                      " ORDER BY TABLE_NAME";

   /** ? = schema */
   public static String viewsquery = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";

   /** ? = schema, table */
   public static String viewcolsquery = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS\n" +
                                        " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?\n" +
                                        " ORDER BY ORDINAL_POSITION";

   /** ? = catalog, column and type patterns, then table, schema */
   public static String colquery = "SELECT COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, DATA_TYPE,\n" +
                                   "       NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_COMMENT\n" +
                                   "  FROM INFORMATION_SCHEMA.COLUMNS\n" +
                                   " WHERE TABLE_CATALOG LIKE ? AND COLUMN_NAME LIKE ? AND DATA_TYPE LIKE ?\n" +
                                   "   AND TABLE_NAME = ? AND TABLE_SCHEMA = ?\n" +
                                   " ORDER BY ORDINAL_POSITION";

   /** ? = catalog, column and type patterns, then view, schema */
   public static String viewcolmetaquery = "SELECT C.COLUMN_NAME, C.ORDINAL_POSITION, C.COLUMN_DEFAULT, C.IS_NULLABLE, C.DATA_TYPE,\n" +
                                           "       C.NUMERIC_PRECISION, C.NUMERIC_SCALE, C.COLUMN_COMMENT\n" +
                                           "  FROM INFORMATION_SCHEMA.COLUMNS C\n" +
                                           "  JOIN INFORMATION_SCHEMA.VIEWS V ON V.TABLE_SCHEMA = C.TABLE_SCHEMA AND V.TABLE_NAME = C.TABLE_NAME\n" +
                                           " WHERE C.TABLE_CATALOG LIKE ? AND C.COLUMN_NAME LIKE ? AND C.DATA_TYPE LIKE ?\n" +
                                           "   AND C.TABLE_NAME = ? AND C.TABLE_SCHEMA = ?\n" +
                                           " ORDER BY C.ORDINAL_POSITION";

   /** ? = catalog, check option and security type patterns, then view, schema */
   public static String viewdefinitionquery = "SELECT VIEW_DEFINITION, CHECK_OPTION, IS_UPDATABLE, DEFINER, SECURITY_TYPE\n" +
                                              "  FROM INFORMATION_SCHEMA.VIEWS\n" +
                                              " WHERE TABLE_CATALOG LIKE ? AND CHECK_OPTION LIKE ? AND SECURITY_TYPE LIKE ?\n" +
                                              "   AND TABLE_NAME = ? AND TABLE_SCHEMA = ?";

   /** ? = schema */
   public static String viewproceduresquery = "SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES\n" +
                                              " WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'PROCEDURE'\n" +
                                              " ORDER BY SPECIFIC_NAME";

   /** ? = schema */
   public static String viewfunctionsquery = "SELECT SPECIFIC_NAME FROM INFORMATION_SCHEMA.ROUTINES\n" +
                                             " WHERE ROUTINE_SCHEMA = ? AND ROUTINE_TYPE = 'FUNCTION'\n" +
                                             " ORDER BY SPECIFIC_NAME";

   /** ? = schema */
   public static String viewtriggersquery = "SELECT TRIGGER_NAME FROM INFORMATION_SCHEMA.TRIGGERS WHERE TRIGGER_SCHEMA = ? ORDER BY TRIGGER_NAME";

   /** ? = schema, routine name */
   public static String proceduredefquery = "SELECT ROUTINE_DEFINITION FROM INFORMATION_SCHEMA.ROUTINES\n" +
                                            " WHERE ROUTINE_SCHEMA = ? AND SPECIFIC_NAME = ?";
}
