/*
 * Implements java.sql.Driver without registering itself. connect either rewrites a SQL Server URL
 * and hands it to the Microsoft SQLServerDriver, or parses the URL with JDBCUrlParser and checks
 * the stored registration. It returns a TeConnection when LorreVexProperties is valid and
 * ifaceInstantiator reports success, and a teRegisteringConnection otherwise. The info property
 * "type" (default "sqldeveloper") decides whether problems appear as TeDialogs popups; "headless"
 * suppresses them. acceptsURL and getPropertyInfo use the same parser, and each overridden method
 * logs its entry through hackLog.
 */
package com.lorrevex.cloudjdbc;

import com.lorrevex.cloudjdbc.coreutil.JDBCUrlParser;
import com.lorrevex.cloudjdbc.coreutil.JdbcParts;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.coreutil.TeDialogs;
import com.lorrevex.cloudjdbc.driver.TeConnection;
import com.lorrevex.cloudjdbc.driver.teRegisteringConnection;
import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;

import java.net.ConnectException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class NonRegisteringLorreVexCloudDriver implements 	Driver {



    private HashMap<String, String> urlParts = null;

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		hackLog.write(this.getClass().getName()+".connectNR "+url);
		
		// The match is case-insensitive, so any URL containing "sqlserver" in any case takes this
		// branch.
		if (url.toUpperCase().contains("sqlserver".toUpperCase()))
    		{  // SQL Server URLs are rewritten for and handed to the Microsoft driver
    		
    		hackLog.write(this.getClass().getName()+".SqlServer Request "+url);
    		try 
    		{
	            String newURL = url.replace("jdbc:jtds:sqlserver://", "jdbc:sqlserver://");
	            if (newURL.contains("/;maxStatements=0"))
	            {
	                newURL = newURL.replace("/;maxStatements=0", "");
	            }
	            else if (url.contains(";maxStatements="))
	            {
	                hackLog.write(getClass().getName() + ". type2");
	                int last = newURL.lastIndexOf("/");
	                int semi = newURL.indexOf(";maxStatements=");
	                hackLog.write(getClass().getName() + ". " + last + "  " + semi);
	                String databaseName = newURL.substring(last + 1, semi);
	                hackLog.write(getClass().getName() + ". db = " + databaseName);
	                newURL = newURL.substring(0, last) + ";databaseName=" + databaseName + ";" + newURL.substring(semi);
	            }
	            hackLog.write(this.getClass().getName()+".SqlServer Alter Request "+url);
	            Class driverClass = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
	            Driver driver =  (Driver) driverClass.getDeclaredConstructor().newInstance();
	            DriverManager.registerDriver(driver);
	           return driver.connect(newURL, info);
        		}
        		catch (Exception e)
        		{
        			// Any failure here, including a missing Microsoft driver class, is logged and
        			// rethrown as an SQLException carrying only the message.
        			hackLog.write(e);
        			throw new SQLException(e.getMessage());
        		}
		}
		else
		{	
		String user = (String) info.get("user");
		String pass = (String) info.get("password");
		ifaceInstantiator instn = new ifaceInstantiator();
		// An absent or invalid password is replaced with the placeholder "notset" before the
		// credential check below.
		if (!StringUtil.isValid(pass))
		{
			pass = "notset";
		}
			
		String type = "sqldeveloper"; 
		if (StringUtil.isValid((String) info.get("type")))
			{
			type = (String) info.get("type");
			}
		try {
		JdbcParts jparts = 	JDBCUrlParser.parseUrl(url);
		hackLog.write(this.getClass().getName() + ".connect: Have parts");
		hackLog.write(this.getClass().getName() + ".connect: type = "+type);
		
		if (StringUtil.isValid(user) && StringUtil.isValid(pass))
		{
			// The port defaults to 443 unless the parsed URL supplies a valid one.
			String port = "443";
			if (StringUtil.isValid(jparts.port))
				{
				port = jparts.port;
				}
			String host = jparts.hostname;
			String cat = jparts.database;
			hackLog.write(this.getClass().getName() + ".connect: =================================");
			boolean limited = false; 
			String status = "";
			String errMessage = "";
			try
			{
				LorreVexProperties tup = new LorreVexProperties();
				
				
				// There are three cases. With a valid registration and
				// ifaceInstantiator.classesLoaded still false, islimited() performs the license
				// validation. With no valid registration, the status is forced to ERROR. Otherwise
				// validateHost rechecks this host. In each case the outcome is read afterwards
				// from the static ifaceInstantiator.status and errMessage fields, so those reads
				// must follow the call.
				if (tup.isValid() && !ifaceInstantiator.classesLoaded )
				{
				hackLog.write("Validate license");
				limited = instn.islimited();
				status = ifaceInstantiator.status;
				errMessage = ifaceInstantiator.errMessage;
				
				}
				else if(!tup.isValid())
				{
				hackLog.write("No registration set (NonRegisteringLorreVexCloudDriver.connect)");
				status="ERROR";
				errMessage ="No License Registered";
				}
				else
				{
					instn.validateHost(host, tup.isEnterprise(), type);
					status = ifaceInstantiator.status;
					errMessage = ifaceInstantiator.errMessage;
					
					hackLog.write("Already Validated (NonRegisteringLorreVexCloudDriver.connect)");
				}
				
				// Only RES_SUCCESSFUL or RES_SUCCESSLIMITED, compared case-insensitively, lead to
				// a connection built from the license configuration.
				if ("RES_SUCCESSFUL".equalsIgnoreCase(status) || "RES_SUCCESSLIMITED".equalsIgnoreCase(status) )
				{
				
					
					if (tup.isValid())
					{
						// The TeConnection receives instn.configuration both through its
						// constructor and through the field assignment below, and its limited flag
						// comes from a fresh islimited() call.
						TeConnection conn = new TeConnection(host, port, cat, user, pass,instn.configuration);
						conn.setLimited(instn.islimited());
						status = ifaceInstantiator.status;
						errMessage = ifaceInstantiator.errMessage;
						conn.setType(type);
						conn.configuration = instn.configuration;
						return conn;
					}
					else
					{
						teRegisteringConnection conn = new teRegisteringConnection(host, port, cat, user, pass);
						conn.setLimited(limited);
						conn.setType(type);
					
						conn.setType(type);
						
						if (!"headless".equalsIgnoreCase(type))
						{
						TeDialogs.showError("No Registered License");
						}
						return conn;
					}
				}
				else
				{
					// A failed status does not throw: it is logged and shown as an HTML dialog, or
					// printed to standard error for headless callers, and a
					// teRegisteringConnection is still returned.
					hackLog.write(this.getClass().getName() + ": ["+status+"]");
					if (!"headless".equalsIgnoreCase(type))
					{
					TeDialogs.showError("<STRONG>"+status+"</STRONG><br/><br/>"+errMessage);
					}
					else
					{
						System.err.println(status+": "+errMessage);
					}
					teRegisteringConnection conn = new teRegisteringConnection(host, port, cat, user, pass);
					conn.setLimited(limited);
					conn.setType(type);
				
					conn.setType(type);
				
					return conn;
				}
			}
			catch (Exception ee)
			{
				// Any exception during validation or connection construction also yields a
				// teRegisteringConnection. It keeps whatever limited value had been set before the
				// exception.
				teRegisteringConnection conn = new teRegisteringConnection(host, port, cat, user, pass);
				if (!"headless".equalsIgnoreCase(type))
				{
				TeDialogs.showError(ee.getMessage());
				}
				conn.setLimited(limited);
				conn.setType(type);
				return conn;
			}
		}
		else
		{
			// Missing credentials are the one validation outcome in this branch that throws
			// instead of returning a connection.
			if (!"headless".equalsIgnoreCase(type))
			{
			TeDialogs.showError("Missing username and password credentials");
			}
			throw (new SQLException("Missing username and password credentials"));
		}
		} catch (ConnectException e) {
			hackLog.write(e);
			throw new SQLException(e.getMessage());
		}
		}
	}
	

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		hackLog.write(this.getClass().getName() + ".acceptsURL");
		
		try 
		{
			// SQL Server URLs are declined here even though connect handles them. Any other URL is
			// accepted only when the parser finds a hostname.
			if (url.toUpperCase().contains("sqlserver".toUpperCase()))
				{
				hackLog.write("SQL Server connection request, I'll pass");
				return false;
				}
			
			JdbcParts jparts = 	JDBCUrlParser.parseUrl(url);
			if (StringUtil.isValid(jparts.hostname))
			{
				return true;
			}
			else
			{
				return false;
			}
		} catch (ConnectException e) {
			throw new SQLException(e.getMessage());
		}

		
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
			throws SQLException {
		hackLog.write(this.getClass().getName() + ".getPropertyInfo");
		// User and password entries are listed only when info lacks those keys, while host and
		// port are always listed with values from the URL. For example, info holding only "user"
		// yields three entries: password, host and port. A URL without a hostname raises
		// "Malformed URL".
		ArrayList<DriverPropertyInfo> list = new ArrayList<DriverPropertyInfo>();
		try {

			JdbcParts jparts = JDBCUrlParser.parseUrl(url);
			if (StringUtil.isValid(jparts.hostname))
			{
				if (!info.containsKey("user"))
				{
				DriverPropertyInfo userInfo = new DriverPropertyInfo("user","");
				userInfo.required = true;
				userInfo.description = "User name";
				list.add(userInfo);
				}
				if (!info.containsKey("password"))
				{
					DriverPropertyInfo passwordInfo = new DriverPropertyInfo("password","");
					passwordInfo.required = true;
					passwordInfo.description = "User password";
					list.add(passwordInfo);
				}
				DriverPropertyInfo host = new DriverPropertyInfo("host",jparts.hostname);
				host.required = true;
				host.description = "Cloud applications URL without the https";
				list.add(host);
				DriverPropertyInfo port = new DriverPropertyInfo("port",jparts.port);
				port.required = true;
				port.description = "Default port 443";
				list.add(port);
				if (list.size()>0)
				{	
				DriverPropertyInfo[] infoArray = new DriverPropertyInfo[list.size()];
				int xx = 0;
				for (DriverPropertyInfo ii : list)
				{
					infoArray[xx++] = ii;
				}
				return infoArray;
				}
				else
				{
					return new DriverPropertyInfo[0];
				}
			}
			else
			{
				throw new SQLException("Malformed URL");
			}
			
				
		} catch (ConnectException e) {
			throw new SQLException(e.getMessage());
		}
	}

	@Override
	public int getMajorVersion() {
		hackLog.write(this.getClass().getName() + ".getMajorVersion");
		return 8;
	}

	@Override
	public int getMinorVersion() {
		hackLog.write(this.getClass().getName() + ".getMinorVersion");
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		hackLog.write(this.getClass().getName() + ".jdbcCompliant");
		return true;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {

		hackLog.write(this.getClass().getName() + ".getParentLogger");
		return null;
	}

	public NonRegisteringLorreVexCloudDriver() {
		super();
	}

}
