package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.util.HashMap;

public class SqlMap
{
   public static String checkQuery(String connType, String sql)
   {
      String response = sql;

      absCcLogging.debug("CheckQuery", connType+": "+sql);

      // A null type returns the query unchanged; only "saas" is rewritten.
      if (connType==null)
      {
         response=sql;
      }
      else
      {
         if (connType.equals("saas"))
         {
            response = SqlMapSaas.checkQuery(sql);
         }
         else
         {
            response = sql;
         }
      }

      absCcLogging.debug("CheckQuery", connType+": RETURN : "+response);
      
      return response;
   }
   
   /**
    * Collapses all whitespace runs to a single space so queries compare equal despite different
    * line breaks and spacing.
    */
   public static String cleanse(String in)
   {
      String vcheck = in.replaceAll("\\s+", " ");
      vcheck = vcheck.replaceAll("\t", " ");
      vcheck = vcheck.replaceAll("\n", " ");
      vcheck = vcheck.trim();
      return vcheck;
   }

   public static String makeSql(String sql, String parameters)
   {
      absCcLogging.trace(new SqlMap(), "makeSql ["+sql+"]");
      Configuration parmc = XMLBuilderUtil.convertToConfig(parameters);
      Configuration[] children = parmc.getChildren();

      // Keys are the 1-based "num" values; they must run 1..n without gaps, or orderedParms[ii - 1]
      // below goes out of bounds.
      HashMap<Integer, Object> parms = new HashMap<Integer, Object>();
      for (Configuration cc : children)
      {
         parms.put(cc.getChild("num").getValueAsInteger(), cc.getChild("value").getValue());
      }

      Object[] orderedParms = new Object[parms.size()];
      for (Integer ii : parms.keySet())
      {
         orderedParms[ii - 1] = parms.get(ii);
      }

      String newSql = sql;
      int idx = 0;
      for (Object val : orderedParms)
      {
         // Fills each "?" left to right, including any "?" inside string literals, but searches
         // on after the value just inserted, so a "?" inside a value is not taken as the next one.
         String l_val = SqlMap.makeVal(val);
         idx = newSql.indexOf('?', idx);
         if (idx < 0)
            break;
         newSql = newSql.substring(0, idx) + l_val + newSql.substring(idx + 1);
         idx += l_val.length();
      }
      
      absCcLogging.trace(new SqlMap(), "makeSql ["+newSql+"]");
      return newSql;
   }

   public static String makeVal(Object val)
   {
      if(val instanceof String)
      {
         // Strings are quoted and embedded quotes doubled: O'Neil becomes 'O''Neil'.
         return "'"+((String)val).replace("'", "''")+"'";
      }

      // Non-strings use toString; a null value throws here.
      return val.toString();
   }
}
