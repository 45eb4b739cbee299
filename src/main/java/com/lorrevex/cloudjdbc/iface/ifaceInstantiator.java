/*
 * Holds one LorreVexProperties in a static field, shared by every instance and by the static
 * getters; the first constructor call loads it and resetTup replaces it. validateHost either
 * accepts an enterprise flag or posts the login payload to the license service. It then stores the
 * resulting status, error message, license type and Configuration. makeConnectionBean later reads
 * that Configuration to attach certificate fields to a ConnectionBean. status, errMessage,
 * classesLoaded and licType are static, so the last validateHost call sets them for all instances,
 * while configuration is kept per instance.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.coreutil.JsonUtil;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.util.LorreVexUtil;
import com.lorrevex.cloudjdbc.xml.Configuration;

import java.security.KeyManagementException;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * <b>ifaceInstantiator</b> requires a non <b>null</b> <code>LorreVexProperties</code>
 * class. it validates the host against the license service and creates
 * <code>LorreVexUtil</code> and <code>ConnectionBean</code> objects.
 */
public class ifaceInstantiator extends ClassLoader {

    private static String networkErrorText = "Network Error";
    /**
     * Prefix for the SQLException messages of the two factory methods, followed by a numeric code
     * from 1 to 4.
     */
    private static String licenseViolationText = "License Violation";
    /**
     * Starts true; validateHost sets it false when the service refuses the login or returns an
     * error.
     */
    public static boolean classesLoaded = true;
    /**
     * Stays null when loading failed; the getters then return "unknwon", and the non-enterprise
     * path of validateHost throws, which is reported as SQLException.
     */
    private static LorreVexProperties tup = null;

    private static HashMap<String, Class> classList = new HashMap<String, Class>();

    /**
     * Stays "PROFESSIONAL" until a successful validateHost copies the license field of the
     * response; islimited tests this value.
     */
    private static String licType = "PROFESSIONAL";
    public static String status = "";
    public static String errMessage = "";

    /**
     * Assigned by validateHost whenever the service answers 200, and read by makeConnectionBean.
     */
    public Configuration configuration = null;

    public String motd = null;

    public ifaceInstantiator() {
        super(ifaceInstantiator.class.getClassLoader());

        
        // Only a call that finds tup null loads properties; a failed load is logged and leaves tup
        // null, so the next constructor call tries again.
        if (ifaceInstantiator.tup==null) {
            try {
                LorreVexProperties tup = new LorreVexProperties();
                ifaceInstantiator.tup = tup;              
            } catch (SQLException e) {
                hackLog.write(e);
            }
        } 

    }

    /**
     * It should be expected that this user will always match the current
     * 'logged in' user. to avoid the need for suspect versions of LorreVexProperies
     * object
     *
     * @return the user of the loaded properties, or "unknwon"
     */
    public static String getUser() {
        if (ifaceInstantiator.tup != null) {
            return ifaceInstantiator.tup.getProperty("user");
        } else {
            return "unknwon";
        }
    }

    /**
     *
     * @return the license of the loaded properties, or "unknwon"
     */
    public static String getLicense() {
        if (ifaceInstantiator.tup != null) {
            return ifaceInstantiator.tup.getProperty("license");
        } else {
            return "unknwon";
        }
    }

    /**
     *
     * @return the identity of the loaded properties, or "unknwon"
     */
    public static String getIdent() {
        if (ifaceInstantiator.tup != null) {
            return ifaceInstantiator.tup.getProperty("ident");
        } else {
            return "unknwon";
        }
    }
    
    /**
     * Rebuilds the properties from disk, e.g. after setLicense wrote a new file; on failure the
     * assignment is skipped and the old object is kept.
     */
    public static void resetTup() {
        try {
            LorreVexProperties tup = new LorreVexProperties();
            ifaceInstantiator.tup = tup;
        } catch (SQLException e) {
            hackLog.write(e);
        }      
    }
    
    /**
     * True only for "STANDARD" in any case, or for a blank or null licType; e.g. "PROFESSIONAL"
     * gives false and "standard" gives true.
     */
    public boolean islimited() {
        if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(licType)) {
            
            if (licType.equalsIgnoreCase("STANDARD")) {
                return true;
            } else {
                return false;
            }
        } else {
            return true; // limit this to the smallest instead of all capabilities
        }
    }

    public ConnectionBean makeConnectionBean(String host, String port, String user, String pass, String database) throws SQLException {
        tup = ifaceInstantiator.tup;
        try {
            // The bean is built with "saas" and the limited flag before any certificate fields are
            // set.
            ConnectionBean jdbcConn = new ConnectionBean(host, port, user, pass, "saas", islimited(),database);
            if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(database) && configuration!=null) {                
                // With a database name, each "otheraccounts" child whose shortname matches
                // ignoring case supplies the certificates; the last match wins, and no match
                // leaves them unset.
                for (Configuration cc:configuration.getChildren("otheraccounts")) {
                    if (database.equalsIgnoreCase(cc.getChild("shortname").getValue())) {
                        jdbcConn.setPubCert(cc.getChild("pubcert").getValue());
                        jdbcConn.setFingerprint(cc.getChild("fingerprint").getValue());
                        jdbcConn.setPrivCert(cc.getChild("privcert").getValue());
                        jdbcConn.setCertUUID(cc.getChild("certUUID").getValue());                        
                    }
                }
            } else if (configuration!=null && configuration.hasChild("pubcert")) {
                jdbcConn.setPubCert(configuration.getChild("pubcert").getValue());
                jdbcConn.setFingerprint(configuration.getChild("fingerprint").getValue());
                jdbcConn.setPrivCert(configuration.getChild("privcert").getValue());
                jdbcConn.setCertUUID(configuration.getChild("certUUID").getValue());                        
            }
            
            return jdbcConn;
        } catch (Exception e) {
            hackLog.write(e.getClass().getSimpleName() + "[" + e.getMessage() + "]");
            hackLog.write(e);
            throw new SQLException(licenseViolationText + "3:"+e.getMessage());
        } catch (Throwable e) {
            hackLog.write(e.getClass().getSimpleName() + "[" + e.getMessage() + "]");
            hackLog.write(e);
            throw new SQLException(licenseViolationText + "4");
        }
    }

    /**
     * @param target is currently unused
     * @return a LorreVexUtil object
     * @throws SQLException whenver anything goes wrong
     */
    
    public LorreVexUtil makeLorreVexUtil(String target) throws SQLException {
        
        try {
            // target is not passed on; an Exception from construction maps to code 1 and any other
            // Throwable to code 2.
            LorreVexUtil answer = new LorreVexUtil();
            return answer;
        } catch (Exception e) {
            hackLog.write("LorreVexUtilInterface.makeLorreVexUtil.exception");
            hackLog.write(e);
            throw new SQLException(licenseViolationText + "1");
        } catch (Throwable e) {
            hackLog.write("LorreVexUtilInterface.makeLorreVexUtil.throwable");
            hackLog.write(e);
            throw new SQLException(licenseViolationText + "2");
        }
    }

    /**
     * Checks the license for the target with the license service, unless
     * isEnterprise is set, and updates status, errMessage and classesLoaded.
     * 
     * @param target the account code
     * @param isEnterprise skips the remote check when true
     * @param type "headless" prints the message of the day instead of showing a dialog
     * @throws SQLException when the check fails
     */
    public void validateHost(String target, boolean isEnterprise, String type) throws SQLException {
        hackLog.write("ValidateHost: " + target);
        try {
            // The enterprise path reports success without contacting the service and leaves
            // configuration and licType as they were.
            if (isEnterprise) {
                status = "RES_SUCCESSFUL";
                errMessage = "";
                classesLoaded = true;
            } else {
                String authPayload = ifaceInstantiator.tup.getLoginPayload(target);
                // The service host and port 443 are fixed; post may wait about 30 seconds while
                // retrying an unknown host.
                RestResponse authResp = ServiceUtil.post(
                        "prod.fenvenex.com",
                        "443",
                        authPayload,
                        "/api/authenticate");
                // Any code other than 200 is treated as a refusal, and the error body is parsed as
                // JSON to get status and message.
                if (authResp.code != 200) {
                    Configuration cc = JsonUtil.jsonToConfiguration(authResp.errorMessage, "ERROR");
                    status = cc.getChild("status").getValue();
                    errMessage = cc.getChild("message").getValue();;
                    classesLoaded = false;
                } else {
                    // configuration is kept on every 200 answer, even when the status is not
                    // successful, so makeConnectionBean can still read it.
                    configuration = authResp.responseData;
                    status = configuration.getChild("status").getValue();
                    // Only these two statuses succeed; any other sets classesLoaded false without
                    // throwing, so callers must check classesLoaded or status.
                    if ("RES_SUCCESSFUL".equalsIgnoreCase(status) || "RES_SUCCESSLIMITED".equalsIgnoreCase(status)) {
                        String messageOfTheDay = configuration.getChild("motd").getValue();
                        if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(messageOfTheDay)) {
                            if (!"headless".equalsIgnoreCase(type)) {
                                // Pauses one second before showing the dialog; with type
                                // "headless" the message goes to standard error instead.
                                try {Thread.sleep(1000);} catch (InterruptedException be) {}
                                com.lorrevex.cloudjdbc.coreutil.TeDialogs.showMessage(messageOfTheDay);
                            } else {
                                System.err.println(messageOfTheDay);
                            }
                            
                        }
                        classesLoaded = true;
                        // licType changes only on a successful status, which is what later drives
                        // islimited.
                        licType = configuration.getChild("license").getValue();
                    } else {
                        configuration.getChild("modt").getValue();
                        status = configuration.getChild("status").getValue();
                        classesLoaded = false;
                    }

                }
            }
        } catch (KeyManagementException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            hackLog.write(e);
            
            // The message from its first colon onward follows "Failed ", e.g. "x: bad key" gives
            // "Failed : bad key"; with no colon after index 0, the whole message follows "Failed :
            // ".
            if (e.getMessage().indexOf(":")>0) throw new SQLException("Failed "+e.getMessage().substring(e.getMessage().indexOf(":")).trim());
            else throw new SQLException("Failed : "+e.getMessage());
            
        } catch (Exception e) {
            // Every other exception, including a NullPointerException from a missing tup or
            // response child, becomes a SQLException carrying only the original message.
            System.err.println(e.getClass().getName());
            System.err.println(e.getMessage());
            e.printStackTrace();
            hackLog.write(e);
            throw new SQLException(e.getMessage());
        }

    }

   
    
}
