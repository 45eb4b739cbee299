/*
 * Swaps recognized metadata queries for dictionary-view SQL, and passes any other query through
 * with backticks removed. checkQuery normalizes whitespace with SqlMap.cleanse, then compares the
 * Base64 text of the result with that of each cleansed inherited template in a fixed order. On a
 * match it returns the corresponding "Actual" query, whose "?" placeholders SqlMap.makeSql fills
 * afterwards.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.logging.absCcLogging;

public class SqlMapSaas extends absBaseMap
{

   public static String checkQuery(String sql)
   {
      // Example: "SELECT  a\n FROM\tb " cleanses to "SELECT a FROM b", so spacing and line breaks
      // do not affect a match.
      String vcheck = SqlMap.cleanse(sql);
      // Letter case still counts: Base64 of "a" is "YQ==" and of "A" is "QQ==", which
      // equalsIgnoreCase tells apart.
      String encodedvcheck = Base64Util.encode64(vcheck);

      // The first template that matches in this order wins.
      if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(schemaquery))))
      {
         return schemaqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(tablesquery))))
      {
         return tablesqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewsquery))))
      {
         return viewsqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewcolsquery))))
      {
         return viewcolsqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(colquery))))
      {
         return colqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewcolmetaquery))))
      {
         return viewcolmetaqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewdefinitionquery))))
      {
         return viewdefinitionqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewproceduresquery))))
      {
         return viewproceduresqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewfunctionsquery))))
      {
         return viewfunctionsqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(viewtriggersquery))))
      {
         return viewtriggersqueryActual;
      } else if (encodedvcheck.equalsIgnoreCase(Base64Util.encode64(SqlMap.cleanse(proceduredefquery))))
      {
         return proceduredefqueryActual;
      }
      // not a known metadata query: strip backticks and pass it through
      sql = sql.replace( "`" , "");
      absCcLogging.trace(new SqlMapSaas()," ----------------------------> ["+sql+"]");
      return sql;
   }

   /**
    * Lists the owners found in ALL_TABLES plus six fixed schema names; UNION also removes
    * duplicate names.
    */
   public static String schemaqueryActual = "SELECT DISTINCT OWNER SCHEMA_NAME FROM ALL_TABLES\n"+
                                            "union select 'SERVICES_FSCM' SCHEMA_NAME FROM DUAL\n"+
                                            "union select 'SERVICES_HCM' SCHEMA_NAME FROM DUAL\n"+
                                            "union select 'SERVICES_SCM' SCHEMA_NAME FROM DUAL\n"+
                                            "union select 'SERVICES_CRM' SCHEMA_NAME FROM DUAL\n"+
                                            "union select 'SERVICES_P2P' SCHEMA_NAME FROM DUAL\n"+
                                            "union select 'SERVICES_PPM' SCHEMA_NAME FROM DUAL";

   /**
    * Has one placeholder, the owner.
    */
   public static String tablesqueryActual = "SELECT TABLE_NAME FROM ALL_TABLES WHERE OWNER=?";

   public static String viewsqueryActual = "SELECT VIEW_NAME TABLE_NAME FROM ALL_VIEWS WHERE OWNER = ?";

   /**
    * Has two placeholders, filled in order: owner, then table name.
    */
   public static String viewcolsqueryActual = "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER=? AND TABLE_NAME=?";

   /**
    * Has five placeholders. The first three only face "like '%'", which any non-null value
    * satisfies, so only the fourth (table name, compared in upper case) and the fifth (owner)
    * filter rows. Comments are joined on the concatenated owner.table.column keys.
    */
   public static String colqueryActual = "SELECT A.COLUMN_NAME \n" + 
                                         "     , A.COLUMN_ID ORDINAL_POSITION\n" + 
                                         "     , '' COLUMN_DEFAULT\n" + 
                                         "     , decode(A.NULLABLE,'N','NO','YES') IS_NULLABLE\n" + 
                                         "     , A.DATA_TYPE\n" + 
                                         "     , A.DATA_PRECISION NUMERIC_PRECISION \n" + 
                                         "     , A.DATA_SCALE NUMERIC_SCALE \n" + 
                                         "     , C.COMMENTS COLUMN_COMMENT\n" + 
                                         "  FROM ALL_TAB_COLS A\n" + 
                                         "     , ALL_COL_COMMENTS C\n" + 
                                         " WHERE 1=1\n" + 
                                         "   AND ? like '%'\n" + 
                                         "   AND ? like '%'\n" + 
                                         "   AND ? like '%'\n" + 
                                         "   AND upper(A.TABLE_NAME) = upper(?)\n" + 
                                         "   AND A.owner=? " + 
                                         "  AND A.OWNER||'.'||A.TABLE_NAME||'.'||A.COLUMN_NAME = C.OWNER||'.'||C.TABLE_NAME||'.'||C.COLUMN_NAME";
   
   /**
    * Uses the same text as colqueryActual, so both templates map to one query.
    */
   public static String viewcolmetaqueryActual = SqlMapSaas.colqueryActual;

   /**
    * Uses the same five-placeholder layout as colqueryActual: three ignored by LIKE '%', then view
    * name and owner.
    */
   public static String viewdefinitionqueryActual = "SELECT TEXT VIEW_DEFINTION\n" + 
                                                    "     , null  CHECK_OPTION\n" + 
                                                    "     , DECODE(READ_ONLY, 'Y', 'NO', 'YES')  IS_UPDATABLE\n" + 
                                                    "     , null  DEFINER\n" + 
                                                    "     , null  SECURITY_TYPE\n" + 
                                                    "  FROM ALL_VIEWS \n" + 
                                                    " WHERE 1=1\n" + 
                                                    "   AND ? LIKE '%'\n" + 
                                                    "   AND ? LIKE '%'\n" + 
                                                    "   AND ? LIKE '%'\n" + 
                                                    "   AND VIEW_NAME=?\n" + 
                                                    "   AND OWNER=?";

   /**
    * Selects the owner's objects whose type is none of the four listed.
    */
   public static String viewproceduresqueryActual = "SELECT DISTINCT OBJECT_NAME SPECIFIC_NAME\n" + 
                                                    "  FROM ALL_PROCEDURES  A\n" + 
                                                    " WHERE OWNER=?\n" + 
                                                    "   AND OBJECT_TYPE NOT IN ('TYPE', 'FUNCTION', 'TRIGGER', 'PROCEDURE')";

   /**
    * Takes a name as listed by viewfunctionsqueryActual. The replace calls strip "(f)" or "(p)",
    * and trim drops the space left behind, so 'CALC (f)' becomes 'CALC'. listagg joins the source
    * lines by TYPE, then LINE.
    */
   public static String proceduredefqueryActual = "SELECT listagg(TEXT, '' ) WITHIN GROUP (ORDER BY TYPE, LINE)\n" + 
                                                  "  FROM ALL_SOURCE\n" + 
                                                  " WHERE OWNER = ?  AND NAME = trim(replace(replace(?,'(f)',''),'(p)',''))";

   /**
    * Appends " (f)" to functions and " (p)" to procedures, the suffixes that
    * proceduredefqueryActual strips.
    */
   public static String viewfunctionsqueryActual = "SELECT DISTINCT OBJECT_NAME||' ('||decode(OBJECT_TYPE,'FUNCTION','f','p')||')' SPECIFIC_NAME\n" + 
                                                   "  FROM ALL_PROCEDURES  A\n" + 
                                                   " WHERE OWNER=?\n" + 
                                                   "   AND OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION')";

   /**
    * Has one placeholder, the owner.
    */
   public static String viewtriggersqueryActual = "SELECT DISTINCT OBJECT_NAME TRIGGER_NAME\n" + 
                                                  "  FROM ALL_PROCEDURES  A\n" + 
                                                  " WHERE OWNER=?\n" + 
                                                  "   AND OBJECT_TYPE IN ('TRIGGER')";
}
