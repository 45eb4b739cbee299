/*
 * Checks that a JDBC URL starts with one of two accepted prefixes, then splits it on ':' into
 * host, port and database for a JdbcParts result. The fourth part picks the layout: either it
 * holds the host itself, or it is an https marker and the host follows in the fifth part. Port
 * falls back to 443. A missing or "localhost" host falls back to the database name. Any failure is
 * printed and rethrown as ConnectException.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.fenvenex.utilities.StfwFusionURLUtil;

import java.net.ConnectException;
import java.util.ArrayList;

public class JDBCUrlParser {

	public static boolean accept(String a_url) {

		if (a_url.startsWith("jdbc:twoewes:saas") || a_url.startsWith("jdbc:jtds:sybase"))
			return true;
		else
			return false;
	}

	public static JdbcParts parseUrl(String a_urlToUse) throws ConnectException {
		try {
			System.out.println(a_urlToUse);
			if (!(a_urlToUse.startsWith("jdbc:twoewes:saas") || a_urlToUse.startsWith("jdbc:jtds:sybase"))) {
				throw new ConnectException("Unknown driver");
			}
			System.out.println("Is acceptable driver request");
			ArrayList<String> parts = StringSplitter.split(a_urlToUse, ':');
			for (int index = 1; index <= parts.size(); index++) {
				System.out.println("    " + StringUtil.lpad(index, 5, "") + " " + parts.get(index - 1));
			}

			String actualhost = null;
			String actualPort = null;
			String actualDatabase = null;

			// Index 3 is the part after the three prefix parts. With fewer than four parts, get
			// throws, and the catch below turns that into a ConnectException.
			String hostIndicator = parts.get(3);
			if (!(hostIndicator.equalsIgnoreCase("//https") || hostIndicator.equalsIgnoreCase("@https") || hostIndicator.equalsIgnoreCase("//@https"))) {

				System.out.println("type1 - " + parts.get(3));

				actualhost = hostIndicator.replace("@", "");
				actualhost = actualhost.replace("//", "");

				if (parts.size() >= 5) {
					String portPart = parts.get(4);
					// A port part such as "5000/db;x" gives port "5000" and database "db". The
					// database is cut at the first ';'.
					ArrayList<String> subparts = StringSplitter.split(portPart, '/');
					if (subparts.size() >= 1) {
						actualPort = subparts.get(0);
						if (subparts.size() >= 2) {
							actualDatabase = subparts.get(1);
							if (actualDatabase.indexOf(";") != -1) {
								actualDatabase = actualDatabase.substring(0, actualDatabase.indexOf(";"));
							}
						}
					}
				}
			} else {
				System.out.println("type2 - " + parts.get(3));

				String hostPage = parts.get(4);
				hostPage = hostPage.replace("@", "");
				hostPage = hostPage.replace("//", "");

				actualhost = StfwFusionURLUtil.normalizeURL("https://" + hostPage);
				if (StringUtil.isValid(actualhost) == false)
					throw new ConnectException("Unable to validate host");

				if (parts.size() >= 6) {
					String portPart = parts.get(5);
					ArrayList<String> subparts = StringSplitter.split(portPart, '/');
					if (subparts.size() >= 1) {
						actualPort = subparts.get(0);
						if (subparts.size() >= 2) {
							actualDatabase = subparts.get(1);
							if (actualDatabase.indexOf(";") != -1) {
								actualDatabase = actualDatabase.substring(0, actualDatabase.indexOf(";"));
							}
						}
					}
				}
			}

			// The "-- not selected --" placeholder counts as no database.
			if (StringUtil.isValid(actualDatabase) == true && actualDatabase.equalsIgnoreCase("-- not selected --"))
				actualDatabase = null;

			if (StringUtil.isValid(actualhost) == false)
				actualhost = actualDatabase;
			else if (actualhost.equalsIgnoreCase("localhost"))
				actualhost = actualDatabase;

			System.out.println("actualHost      : " + actualhost);
			System.out.println("actualPort      : " + actualPort);
			System.out.println("actualDatabase  : " + actualDatabase);

			JdbcParts answer = new JdbcParts();

			answer.hostname = actualhost;
			// A port of 5000, or no port at all, becomes 443.
			if (StringUtil.isValid(actualPort) == true && actualPort.equalsIgnoreCase("5000"))
				answer.port = "443";
			else if (StringUtil.isValid(actualPort) == false)
				answer.port = "443";
			else
				answer.port = actualPort;
			answer.database = actualDatabase;
			return answer;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
			throw new ConnectException(e.getMessage());
		}

	}

	public static void main(String[] args) {

		try {

			// Index 3 here is "//@https", so the https branch runs. There are only five parts, so
			// the port is 443 and the database is null.
			String url = "jdbc:jtds:sybase://@https://fa-demo-pod1.saas.example/fscmUI/faces/FuseWelcome?fnd=%3B%3B%3B%3Bfalse%3B256%3B%3B%3B&_afrLoop=22687230147358251&_afrWindowMode=0&_afrWindowId=v1xvflbb6&_adf.ctrl-state=wb9mrzg6a_1&_afrFS=16&_afrMT=screen&_afrMFW=1658&_afrMFH=1253&_afrMFDW=5120&_afrMFDH=1440&_afrMFC=10&_afrMFCI=0&_afrMFM=0&_afrMFR=96&_afrMFG=0&_afrMFS=0&_afrMFO=0";
			System.out.println(parseUrl(url));


		} catch (Exception e) {
			e.printStackTrace();

		}
	}
}
