/*
 * Builds an identity record from the user's home directory, the local hostname and, when present,
 * an encoded connection.properties file in a .lorrevex folder under that home. It then optionally
 * applies an enterprise.key file, which can mark the record valid and enterprise or reject it. All
 * loading happens in the constructor, so isValid and isEnterprise reflect the files as they were
 * when the object was built. setLicense writes user, license and ident back to the same file in
 * the pipe-separated Base64 form the constructor reads. getLoginString and getLoginPayload turn
 * the stored properties into login messages for a given target.
 */
package com.lorrevex.cloudjdbc.iface;

import com.lorrevex.cloudjdbc.logging.hackLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * LorreVexProperties loads the connection.properties file and caches the information
 */
public class LorreVexProperties extends Properties {

    /**
     * True after connection.properties decodes, or after a matching, unexpired enterprise key; an
     * expired key sets it back to false.
     */
    private boolean isvalid = false;
    /**
     * Set only in the enterprise key branch, true only when the key matches and has not expired.
     */
    private boolean isenterprise = false;

    /**
     * default constructor for tup reads the file if it exists otherwise makes up
     * information for the identity should make sure that "home","ident", "user",
     * "license" have some data loaded into them
     */
    public LorreVexProperties() throws SQLException {
        super();
        try {

            hackLog.write("get properties");
            String userHome = System.getProperty("user.home");
            // getLocalHost can throw UnknownHostException, which the first catch below logs and
            // rethrows as SQLException.
            String userHost = InetAddress.getLocalHost().getHostName();

            this.put("home", userHome);//system properties
            this.put("host", userHost);//system properties
            hackLog.write("userHome: " + userHome);
            hackLog.write("userHost: " + userHost);

            File dd = new File(userHome + File.separator + ".lorrevex");
            if (!dd.exists()) {
                // The mkdir result is not checked; the folder must exist for setLicense to write
                // connection.properties later.
                dd.mkdir();
            }

            //read the file that is most likely existing
            File pf = new File(this.getProperty("home") + File.separator + ".lorrevex" + File.separator + "connection.properties");

            // With no file, a fresh ident is generated and license and user are empty strings, so
            // isvalid stays false until setLicense persists a record and a new instance reads it.
            if (!pf.exists()) {
                //new identity
                String identifier = com.lorrevex.cloudjdbc.coreutil.uuidGenerator.getUUID();
                this.put("ident", identifier);
                this.put("license", "");
                this.put("user", "");
                isvalid = false;
            } else {
                //failure to load the file into a string results in an exception at this block

                String store = new String(com.lorrevex.cloudjdbc.coreutil.FileUtil.fileToBytes(pf));

                // A blank or whitespace-only file leaves ident, license and user unset and isvalid
                // false; otherwise the Base64 text is decoded and split on '|' into user, license
                // and ident, in that order.
                if (com.lorrevex.cloudjdbc.coreutil.StringUtil.isValid(store.trim())) {
                    store = com.lorrevex.cloudjdbc.coreutil.Base64Util.decode64(store.trim());
                    ArrayList<String> parts = com.lorrevex.cloudjdbc.coreutil.StringSplitter.split(store, '|');
                    String user = parts.get(0);
                    String keyid = parts.get(1);
                    String ident = parts.get(2);

                    this.put("ident", ident);
                    this.put("license", keyid);
                    this.put("user", user);
                    isvalid = true;
                    hackLog.write(this.toString());
                }
            }

            //special key ---------------------
            File ek = new File(this.getProperty("home") + File.separator + ".lorrevex" + File.separator + "enterprise.key");
            if (ek.exists()) {
                String ekString = new String(com.lorrevex.cloudjdbc.coreutil.FileUtil.fileToBytes(ek));
                // The decryption key comes from the license with "sub_" removed, taking characters
                // 1 through 16, e.g. "sub_X0123456789abcdefZ" gives "0123456789abcdef"; an empty,
                // unset or short license throws an unchecked exception here rather than
                // SQLException.
                String entKey = com.lorrevex.cloudjdbc.util.SecureString.decrypt(this.getProperty("license").replace("sub_", "").substring(1, 17), ekString);
                // A decrypted key without both "LorreVex" and "|" is ignored silently, and validity
                // stays as set from connection.properties.
                if (entKey.contains("LorreVex") && entKey.contains("|")) {
                    // Field 0 of the decrypted key is not read; fields 1 to 3 are the entitlement
                    // id, the hostname and the expiry in epoch milliseconds.
                    ArrayList<String> parts = com.lorrevex.cloudjdbc.coreutil.StringSplitter.split(entKey, '|');
                    String entid = parts.get(1);
                    String hostname = parts.get(2);
                    String expire = parts.get(3);
                    this.put("entid", entid);
                    //alien ekey
                    if (!entid.equalsIgnoreCase(this.getProperty("license"))) {
                        hackLog.write("Special Key Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
                        throw new SQLException("Special Key Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
                    }
                    //key registered for another host
                    if (!(hostname.equalsIgnoreCase(com.lorrevex.cloudjdbc.util.HostName.getHostName()) || "fenvenex".equalsIgnoreCase(hostname))) {
                        hackLog.write("Special Key Hostname Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
                        throw new SQLException("Special Key Hostname Mismatch with registration. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
                    }

                    //check expiration
                    Date date = new Date();
                    // expire must be a decimal long of milliseconds; non-numeric text throws
                    // NumberFormatException, which is not caught here.
                    date.setTime(Long.parseLong(expire));
                    this.put("expire", expire);

                    long now = java.util.GregorianCalendar.getInstance().getTime().getTime();
                    long lic = date.getTime();
                    // An expiry equal to the current millisecond still counts as valid.
                    if (lic >= now) {
                        hackLog.write("Special Key Match");
                        isvalid = true;
                        isenterprise = true;
                    } else {
                        hackLog.write("Special Key Match, but expired. delete {userhome}/.lorrevex" + File.separator + "enterprise.key");
                        isvalid = false;
                        isenterprise = false;
                    }

                    hackLog.write(this.toString());
                }
            }

        } catch (java.net.UnknownHostException e) {
            hackLog.write("Properties: " + e.getMessage());
            hackLog.write(e);
            throw new SQLException(e);

        } catch (IOException e) {
            hackLog.write("Properties: " + e.getMessage());
            hackLog.write(e);
            throw new SQLException(e);
        }

    }

    public boolean isValid() {
        return isvalid;
    }

    public boolean isEnterprise() {
        return isenterprise;
    }

    @Override
    public String toString() {
        // Lists the file path and the identity fields, but not entid or expire; the constructor
        // logs it after each successful load.
        String ss = "LorreVex Configuration ["
                + this.getProperty("home")
                + File.separator + ".lorrevex"
                + File.separator
                + "connection.properties]\n";
        ss += "identity " + this.getProperty("ident") + "\n";
        ss += "user     " + this.getProperty("user") + "\n";
        ss += "license  " + this.getProperty("license") + "\n";
        ss += "host     " + this.getProperty("host") + "\n";

        return ss;
    }

    /**
     * Updates user and license in memory, then overwrites connection.properties with Base64 of
     * "user|license|ident" (e.g. "ann|L1|u1"), the format the constructor parses; isvalid is not
     * changed here.
     */
    public void setLicense(String user, String license) throws SQLException {
        try {

            this.put("license", license);
            this.put("user", user);
            String ss = user + "|" + license + "|" + this.getProperty("ident");
            ss = com.lorrevex.cloudjdbc.coreutil.Base64Util.encode64(ss);
            File dd = new File(this.getProperty("home") + File.separator + ".lorrevex" + File.separator + "connection.properties");
            com.lorrevex.cloudjdbc.coreutil.FileUtil.writeBytesToFile(dd, (ss.getBytes()));

        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Six pipe-separated fields (user, license, ident, host, target and a fixed version) are
     * Base64-encoded, e.g. target "acct" gives "ann|L1|u1|box|acct|" plus the version before
     * encoding.
     */
    public String getLoginString(String target) {
        String ss = this.getProperty("user")
                + "|" + this.getProperty("license")
                + "|" + this.getProperty("ident")
                + "|" + this.getProperty("host")
                + "|" + target
                + "|6.6";
        return com.lorrevex.cloudjdbc.coreutil.Base64Util.encode64(ss);
    }

    public String getLoginPayload(String target) {
        // JSON is built by string concatenation without escaping, so a quote in any value is
        // copied as is, and an unset property appears as the text null.
        String answer
                = "{\n    \"username\":\"" + this.getProperty("user") + "\""
                + "\n  , \"identity\":\"" + this.getProperty("ident") + "\""
                + "\n  , \"subscription\":\"" + this.getProperty("license") + "\""
                + "\n  , \"hostname\":\"" + this.getProperty("host") + "\""
                + "\n  , \"accountcode\":\"" + target + "\""
                + "\n  , \"version\":\"6.6\""
                + "\n}";
        return answer;
    }

}
