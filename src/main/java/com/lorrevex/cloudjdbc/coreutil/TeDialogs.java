/*
 * Builds and shows modal Swing dialogs: a form for entering license keys, a restart notice,
 * version and license panels, a command reference, and error, warning and information messages.
 * Each method logs its own name through hackLog.write, wraps an HTML JLabel in a JPanel and hands
 * it to JOptionPane with no parent component, so the call blocks until the user dismisses the
 * dialog. collectUserKeys prefills its form from LorreVexProperties and returns what the user
 * typed, keyed by TEKEY_USER and TEKEY_LICENSE. The three message methods follow one pattern and
 * differ only in the JOptionPane message type.
 */
package com.lorrevex.cloudjdbc.coreutil;

import com.lorrevex.cloudjdbc.iface.LorreVexProperties;
import com.lorrevex.cloudjdbc.iface.ifaceInstantiator;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;

import java.awt.GridLayout;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TeDialogs {

	/**
	 * Identifies user name for the fetch auth
	 */
	public static String TEKEY_USER		= "user";
	/**
	 * Identifies licence id for the fetch auth
	 */
	public static String TEKEY_LICENSE	= "license";

	/**
	 * Returns a two-entry map, with user before license in insertion order, when the user presses
	 * OK. Returns null when the user cancels or closes the dialog. Empty fields still produce
	 * entries holding empty strings.
	 */
	public static LinkedHashMap<String,String> collectUserKeys() {
		hackLog.write("TeDialogs.collectUserKeys");
		String usernameVal = "", licenseIdVal = "";

		// check if userkeys exist already
		try {
			// The literal names read here match the default values of TEKEY_USER and
			// TEKEY_LICENSE, so reassigning those fields does not change this lookup.
			LorreVexProperties tp = new LorreVexProperties();
			usernameVal			= tp.getProperty("user");
			licenseIdVal		= tp.getProperty("license");
		} catch(SQLException ex) {
			// suppress this exception as this really is not important.
			usernameVal = "";
			licenseIdVal = "";
		}
		LinkedHashMap<String,String> keys = new LinkedHashMap<String,String>();

		JTextField username = new JTextField(15);
		JTextField licenseid = new JTextField(15);

		username.setText(usernameVal);
		licenseid.setText(licenseIdVal);

		JLabel intLabel = new JLabel("Provide Your Fusion DB Connect License Key", JLabel.CENTER);
		JPanel intPanel1 = new JPanel();
		// GridLayout(0,1) stacks any number of rows in one column, so the heading sits above the
		// field grid.
		intPanel1.setLayout(new GridLayout(0,1));
		intPanel1.add(intLabel);
		JPanel panel1 = new JPanel();
		// Three rows of two cells; the two blank labels fill the middle row as a spacer between
		// the user and license rows.
		panel1.setLayout(new GridLayout(3,2));
		panel1.add(new JLabel("User Name:"));
		panel1.add(username);
		panel1.add(new JLabel(""));
		panel1.add(new JLabel(""));
		panel1.add(new JLabel("License Id:"));
		panel1.add(licenseid);
		intPanel1.add(panel1);
		// Only OK_OPTION counts as acceptance; CANCEL_OPTION and CLOSED_OPTION both fall through
		// to the null return.
		int result = JOptionPane.showConfirmDialog(null, intPanel1,"Fusion DB Connect",JOptionPane.OK_CANCEL_OPTION);
		if(result == JOptionPane.OK_OPTION) {
			keys.put(TeDialogs.TEKEY_USER,username.getText());
			keys.put(TeDialogs.TEKEY_LICENSE,licenseid.getText());
			return keys;
		}
		return null;
	}
	public static void requestReboot() {
		hackLog.write("TeDialogs.requestReboot");
		JLabel label = new JLabel("<html><font size=\"4\">Your license is registered. Please restart SQL*Developer to continue.</html>");
		
		JPanel myPanel = new JPanel();
		myPanel.add(label);
		
		JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);		
	}
	
	public static void showVersion(ConnectionBean ccb) throws SQLException {
		hackLog.write("TeDialogs.showVersion");
		
		// Stays "<null>" when ccb is null, so the dialog still opens without a connection.
		// Otherwise the value comes from a LorreVexUtil built for the bean's host, and any
		// SQLException from it propagates before anything is shown.
		String utilVersion = "<null>";
		if(ccb != null) {
			LorreVexUtil teu = new ifaceInstantiator().makeLorreVexUtil(ccb.getHost());
			utilVersion = teu.getVersion();
		}
		
		// The driver version is fixed in this label text, while the utility version is filled in
		// at run time.
		JLabel label = new JLabel("<html><font size=\"4\"><Strong>Driver Version</strong>&nbsp;&nbsp;&nbsp;6.6</font><br/><br/>" +
					"<font size=\"4\"><Strong>Utility Version</strong>&nbsp;&nbsp;" + utilVersion + "</font></html>");
		
		JPanel myPanel = new JPanel();
		myPanel.add(label);
		
		JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showLicense(ConnectionBean ccb) throws SQLException {
		hackLog.write("TeDialogs.showLicense");
		// ccb is not read here; both values come from static ifaceInstantiator getters and are
		// concatenated straight into the HTML.
		JLabel label = new JLabel("<html><font size=\"4\"><Strong>User Name</strong>&nbsp;&nbsp;&nbsp;" + ifaceInstantiator.getUser() +
									   "</font><br/><br/><font size=\"4\"><Strong>License Id</strong>&nbsp;&nbsp;&nbsp;&nbsp;" + ifaceInstantiator.getLicense() + "</font></html>");
		
		JPanel myPanel = new JPanel();
		myPanel.add(label);
		
		JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
	}

	public static void showCommandReference(ConnectionBean ccb) throws SQLException {
		hackLog.write("TeDialogs.showCommandReference");
		// The JLabel renders this block as HTML because the string starts with <html>.
		String html = "<html>\n" + 
				"<font size=\\\"4\\\"><Strong>Command Reference</strong></font><br/>\n" + 
				"<br/>\n" + 							
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>SHOW VERSION</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">Show the Fusion DB Conenction driver versions</font>\n" + 
				"<br/><br/>\n" + 							
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>SHOW LICENSE</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">Display your active registered license</font>\n" + 
				"<br/><br/>\n" + 							
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>REGISTER</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">Register your license</font>\n" + 
				"<br/><br/>\n" + 							
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>FDBC HELP</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">How you got here.  Shortcut FUSION HELP</font>\n" + 
				"<br/><br/>" +   
				"<br/>\n" + 
				"<font size=\\\"4\\\"><Strong>How To's</strong></font><br/>\n" +
				"<br/>\n" + 								
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>MANAGE YOUR SUBSCRIPTION</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">Go to https://www.product-portal.example and click on the \"Log In\" in the menu</font>\n" + 
				"<br/><br/>\n" + 								
				"<font size=\\\"3\\\">&nbsp;&nbsp;&nbsp;&nbsp;<Strong>MANAGE YOUR PAYMENTS</strong>&nbsp;&nbsp;&nbsp;&nbsp;</font>\n" + 
				"<font size=\\\"3\\\">Go to https://www.product-portal.example and click on the Strip icon in the menu</font>\n" + 								
									   "</html>";
		JLabel label = new JLabel(html);
		
		JPanel myPanel = new JPanel();
		myPanel.add(label);
		
		JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
	}

	
	public static void showError(String message) throws SQLException {
		hackLog.write("TeDialogs.showError");
		
		// Logs every frame of the current thread's stack, including this method and its callers.
		// This happens before the message is checked, so the trace is written even when no dialog
		// follows.
		StackTraceElement[] ste = Thread.currentThread().getStackTrace();
		for (StackTraceElement ee : ste) {
			hackLog.write(ee.getClassName() + "." +ee.getMethodName() + "(" + ee.getLineNumber() + ")");
			
		}
		// A message that StringUtil.isValid rejects shows no dialog, and the call then only logs.
		// showWarning and showMessage follow the same rule.
		if(StringUtil.isValid(message)) {
			JLabel label = new JLabel("<html><font size=\"4\">" + message + "</font></html>");
						
			JPanel myPanel = new JPanel();
			myPanel.add(label);
			
			JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.ERROR_MESSAGE);
			
			
		}
	}
	public static void showWarning(String message) throws SQLException {
		hackLog.write("TeDialogs.showWarning");
		if(StringUtil.isValid(message)) {
			JLabel label = new JLabel("<html><font size=\"4\">" + message + "</font></html>");
						
			JPanel myPanel = new JPanel();
			myPanel.add(label);
			
			// The message type alone selects the warning icon; everything else matches showError
			// and showMessage.
			JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.WARNING_MESSAGE);
			
			
		}
	}
	public static void showMessage(String message) throws SQLException {
		hackLog.write("TeDialogs.showMessage");
		if(StringUtil.isValid(message)) {
			JLabel label = new JLabel("<html><font size=\"4\">" + message + "</font></html>");
						
			JPanel myPanel = new JPanel();
			myPanel.add(label);
			
			JOptionPane.showMessageDialog(null, myPanel, "Fusion DB Connect", JOptionPane.INFORMATION_MESSAGE);
			
		}
	}
}
