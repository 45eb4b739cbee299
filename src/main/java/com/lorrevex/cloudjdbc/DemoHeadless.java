/*
 * Runs a command-line demo of the driver in headless mode. It loads and registers
 * LorreVexSaaSDriver, then connects to the host given as the first argument on port 443. It issues
 * a register command with the registration key and passphrase. It then reconnects with the same
 * properties and prints a person/name query through StringUtil.printSQLResultSet. Any exception in
 * these steps is written to standard error with its stack trace.
 */
package com.lorrevex.cloudjdbc;

import com.lorrevex.cloudjdbc.coreutil.StringUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class DemoHeadless {
	
	
	

	public static void main(String[] args) {
		// args 0 = cloud application host
		// args 1 = cloud user name
		// args 2 = cloud user password -- always be secure. 
		// args 3 = registration key
		// args 4 = registration passphrase
		Statement stmnt = null;
		ResultSet rset = null;
		try 
		{
			// Loading the class reflectively and registering an instance makes it known to
			// DriverManager before getConnection looks for a driver for the URL below.
			Class driverClass = Class.forName("com.lorrevex.cloudjdbc.LorreVexSaaSDriver");
			Driver driver = (Driver) driverClass.newInstance() ;  
			DriverManager.registerDriver(driver);
			Properties jdbcProperties = new Properties();
			jdbcProperties.put("user",args[1]);
			jdbcProperties.put("type", "headless");
			jdbcProperties.put("password",args[2]);
			String url = "jdbc:twoewes:saas:@"+args[0]+":443";
			Connection l_conn = DriverManager.getConnection(url,jdbcProperties);
			l_conn.setAutoCommit(false);
			stmnt = l_conn.createStatement();
			
			stmnt.execute("register "+ args[3]+" "+args[4]);
			// The connection is closed and a fresh one opened with the same properties, so the
			// query does not run on the connection that carried the register command.
			l_conn.close();
			l_conn = DriverManager.getConnection("jdbc:twoewes:saas:@"+args[0]+":443",jdbcProperties);
			l_conn.setAutoCommit(false);
			// The rownum<10 condition caps the output at nine rows, and only names and people
			// whose truncated effective end dates lie after SYSDATE are returned.
			PreparedStatement pstmnt = l_conn.prepareStatement("SELECT A.PERSON_ID     , B.NAME_TYPE     , B.FIRST_NAME     , B.LAST_NAME   FROM PER_ALL_PEOPLE_F A     , PER_PERSON_NAMES_F B  WHERE A.PERSON_ID=B.PERSON_ID    AND TRUNC(B.EFFECTIVE_END_DATE) > SYSDATE   AND TRUNC(A.EFFECTIVE_END_DATE) > SYSDATE   AND rownum<10");
		    rset = pstmnt.executeQuery();
		    StringUtil.printSQLResultSet(rset);

		   }
		   catch (Exception e) {
		      System.err.println (e.getMessage ());
		      e.printStackTrace();
		   }
		
		
	}

}
