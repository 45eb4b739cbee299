/*
 * Client for a report catalog SOAP service, reached over HTTP or HTTPS with basic authentication
 * built from the stored user name and password. Each public operation builds its own URL from host
 * and port, opens a fresh HttpURLConnection, posts a hand-built SOAP envelope, and maps the
 * statuses 400, 404 and 500 to a null or false result; the read operations then parse the reply
 * into a Configuration tree. getCatalog lists one folder and builds a SaasCatalogEntry from each
 * item, passing along the recurse flag and this catalog; getFlatCatalog walks the resulting tree
 * down to its reports. Connection fields come from a constructor, and callers can flip isVersion2
 * before calling getCatalog. m_failReason is the only field any method writes, and only getCatalog
 * writes it.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.BoolUtil;
import com.lorrevex.cloudjdbc.coreutil.Exceptions;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.absCcLogging;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * The Class SaasCatalog.
 */
public class SaasCatalog {

    /** The m_host name. */
    private String m_hostName;

    /** The m_host port. */
    private String m_hostPort;

    /** The m_username. */
    private String m_username;

    /** The m_password. */
    private String m_password;

    /**
     * Certificate identifier, public and private certificate and fingerprint, copied from the
     * ConnectionBean by the bean constructor and left null by the other two constructors.
     */
    private String certuuid;

    private String pubCert;

    private String privCert;

    private String fingerprint;

    /** The m_trust all certs. */
    private boolean m_trustAllCerts = false;

    /** Use the v2 catalog service. */
    public boolean isVersion2 = false;

    /** The m_fail reason. */
    private String m_failReason;

    /** XDM. */
    public static String BIP_OBJECT_XDM = "xdm";

    /** XDO. */
    public static String BIP_OBJECT_XDO = "xdo";

    /**
     * Like the other type strings here, these are public and not final, so a reassignment anywhere
     * changes the value for every user of the class.
     */
    public static String BIP_BINOBJ_XDMZ = "xdmz";

    public static String BIP_BINOBJ_XDOZ = "xdoz";

    /**
     * Instantiates a new saas catalog.
     */
    public SaasCatalog() {

    }

    /**
     * Instantiates a new saas catalog.
     *
     * @param a_host
     *            the a_host
     * @param a_port
     *            the a_port
     * @param a_user
     *            the a_user
     * @param a_password
     *            the a_password
     */
    public SaasCatalog(String a_host, String a_port, String a_user, String a_password) {
        // Stores the values as given with no checks, so a bad host or user only shows up when a
        // call builds its URL or Authorization header.
        this.m_hostName = a_host;
        this.m_hostPort = a_port;
        if (this.m_hostPort != null && this.m_hostPort.equalsIgnoreCase("-1")) {
            this.m_hostPort = "443";
        }
        this.m_username = a_user;
        this.m_password = a_password;
    }

    /**
     * Default Bean ctor.
     * 
     * @param connectionBean
     */
    public SaasCatalog(ConnectionBean connectionBean) {
        // Reads the same four connection values from the bean, plus the certificate details that
        // the four-argument constructor leaves null.
        this.m_hostName = connectionBean.getHost();
        this.m_hostPort = connectionBean.getPort();
        // Same "-1" to "443" rewrite as the four-argument constructor, so both paths choose the
        // scheme alike.
        if (this.m_hostPort != null && this.m_hostPort.equalsIgnoreCase("-1")) {
            this.m_hostPort = "443";
        }
        this.m_username = connectionBean.getUser();
        this.m_password = connectionBean.getPass();

        // The certificate values are only stored; the request code in this class authenticates
        // with user name and password.
        this.pubCert = connectionBean.getPubCert();
        this.privCert = connectionBean.getPrivCert();
        this.fingerprint = connectionBean.getFingerprint();
        this.certuuid = connectionBean.getCertUUID();
    }

    /**
     * Gets the flat catalog.
     *
     * @param a_basePath
     *            the a_base path
     * @param recurse
     *            the recurse
     * @return the flat catalog
     */
    public ArrayList<SaasCatalogEntry> getFlatCatalog(String a_basePath, boolean recurse) {
        // getCatalog returns null on any failure, and flatten treats a null tree as empty. This
        // method therefore returns an empty list instead of null, and a caller cannot tell a
        // failed call from a folder with no reports.
        ArrayList<SaasCatalogEntry> l_treeCatalog = this.getCatalog(a_basePath, recurse);
        ArrayList<SaasCatalogEntry> l_flatCatalog = new ArrayList<SaasCatalogEntry>();
        this.flatten(l_treeCatalog, l_flatCatalog);

        return l_flatCatalog;
    }

    /**
     * Gets the fail reason.
     *
     * @return the fail reason
     */
    public String getFailReason() {
        // Holds the SOAP fault text from the most recent getCatalog call that received one. No
        // method clears it, so it still shows an older fault after a later successful call, and it
        // stays null until a fault occurs.
        return this.m_failReason;
    }

    /**
     * Flatten.
     *
     * @param tree
     *            the tree
     * @param flat
     *            the flat
     */
    private void flatten(ArrayList<SaasCatalogEntry> tree, ArrayList<SaasCatalogEntry> flat) {
        // Depth-first walk that appends to the caller's list: Folder entries are opened through
        // getChildren, Report entries are added, and any other record type is dropped. Example:
        // [Folder A {Report r1, Folder B {Report r2}}, x of another type] yields [r1, r2] in that
        // order.
        if (tree != null) {
            for (SaasCatalogEntry entry : tree) {
                // Record types are compared ignoring case, so "folder" and "FOLDER" are both
                // descended into.
                if (entry.getRecordType().equalsIgnoreCase("Folder")) {
                    // A null child list is harmless here because the null check at the top ends
                    // that branch.
                    this.flatten(entry.getChildren(), flat);
                } else if (entry.getRecordType().equalsIgnoreCase("Report")) {
                    flat.add(entry);
                }
            }
        }
    }

    /**
     * Gets the catalog.
     *
     * @param a_basePath
     *            the a_base path
     * @param recurse
     *            the recurse
     * @return the catalog
     */
    public ArrayList<SaasCatalogEntry> getCatalog(String a_basePath, boolean recurse) {
        // The list is returned only on success; every failure path returns null rather than a
        // partly filled list.
        ArrayList<SaasCatalogEntry> l_catalog = new ArrayList<SaasCatalogEntry>();
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // Plain HTTP is used only when StringUtil.isValid accepts the port and it is neither
            // "443" nor "3306". Port "8080" gives HTTP, while "443", "3306" or a rejected port
            // gives HTTPS.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        if (this.isVersion2) {
            l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        } else {
            // Without isVersion2 the ExternalReportWSSService endpoint is used with a SOAP 1.2
            // envelope; the v2 branch uses a SOAP 1.1 envelope instead.
            l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/ExternalReportWSSService";
        }
        // The full URL is logged before any connection attempt, so it appears even when the URL
        // turns out malformed.
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    // Done before openConnection so the trust setting is in place when this
                    // connection is made. Failures are only printed, and the call goes on with
                    // whatever setup already exists.
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // Each call opens its own connection object; nothing in this class keeps one between
            // calls.
            HttpURLConnection l_conn = (HttpURLConnection) l_callUrl.openConnection();
            // This SOAP 1.2 content type suits the default envelope. The v2 branch below replaces
            // it with text/xml, because setRequestProperty overwrites an earlier value of the same
            // header.
            l_conn.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            // setFollowRedirects is static on HttpURLConnection, so this sets redirect following
            // for every connection in the JVM, not only this one.
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            // All header and method settings must come before getOutputStream, since
            // HttpURLConnection refuses such changes once it has connected.
            l_conn.setRequestMethod("POST");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            // Credentials are joined as "user:password", so user "a" with password "b" gives
            // "a:b"; its UTF-8 bytes are Base64-encoded for the Authorization header.
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            // Both API versions send this header, and the v2 envelope also carries the credentials
            // inside the body.
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            if (this.isVersion2) {
                // Only the v2 request asks for compressed replies; the reader below checks
                // Content-Encoding and unwraps a gzip reply.
                l_conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                // An empty SOAPAction header accompanies the SOAP 1.1 text/xml content type.
                l_conn.setRequestProperty("SOAPAction", "");
            }
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // Put out the request...
            String l_request = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n   <soap:Header/>\n   <soap:Body>\n      <pub:getFolderContents>\n         <pub:folderAbsolutePath>" //$NON-NLS-1$
                    + a_basePath + "</pub:folderAbsolutePath>\n      </pub:getFolderContents>\n   </soap:Body>\n</soap:Envelope>"; //$NON-NLS-1$

            if (this.isVersion2) {
                // The v2 envelope carries <<username>> and <<password>> tokens that are filled in
                // only after the request has been logged, so the log shows the tokens rather than
                // the credentials.
                l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:getFolderContents>\n         <v2:folderAbsolutePath>" //$NON-NLS-1$
                        + a_basePath + "</v2:folderAbsolutePath>\n         <v2:userID><<username>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:getFolderContents>\n   </soapenv:Body>\n</soapenv:Envelope>"; //$NON-NLS-1$
            }
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            // String.replace substitutes literal text. The user name goes in as given, the
            // password passes through Exceptions.escapeXml, and a_basePath was concatenated
            // unescaped above. The v1 envelope has neither token, so these calls leave it
            // unchanged.
            l_request = l_request.replace("<<username>>", this.m_username); //$NON-NLS-1$
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password)); //$NON-NLS-1$

            // Writing the body starts the exchange; closing the writer flushes the encoded text
            // before the status is requested.
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            // getResponseCode reads the status line, so it has to follow the complete body write.
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": " + //$NON-NLS-1$
                    "connection status: " + l_conn.getResponseCode() + "; connection response: " + //$NON-NLS-1$//$NON-NLS-2$
                    l_conn.getResponseMessage());

            // Only 400, 404 and 500 are handled here. Other error statuses such as 401 reach
            // getInputStream, which throws an IOException for statuses of 400 and above, so they
            // also end in the IOException handler and return null.
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": " + //$NON-NLS-1$
                        "Error: {" + l_responseCode + "} [" + l_responseMess + "]"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": " + //$NON-NLS-1$
                        "Error: {" + l_responseCode + "} [" + l_responseMess + "]"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": " + //$NON-NLS-1$
                        "Error: {" + l_responseCode + "} [" + l_responseMess + "]"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
                return null;
            }

            // else...
            InputStream l_responseIn = l_conn.getInputStream();
            // Content-Encoding is checked rather than assumed, since the reply is compressed only
            // if the server chose to. A v1 reply is unwrapped the same way if its header says
            // gzip.
            if ("gzip".equalsIgnoreCase(l_conn.getContentEncoding())) {
                l_responseIn = new GZIPInputStream(l_responseIn);
            }
            String l_response = SaasCatalog.getStringFromInputStream(l_responseIn);

            // Parse failures reported as XMLException end in the last handler below, which returns
            // null like any other failure.
            Configuration l_config = Configuration.load(l_response);
            // A SOAP fault is looked for in the parsed body before any contents are read, whatever
            // the status was; its text is kept in m_failReason for getFailReason.
            String failReason = this.checkForFault(l_config);
            if (StringUtil.isValid(failReason)) {
                hackLog.write(this.getClass().getSimpleName() + ": " + failReason); //$NON-NLS-1$
                this.m_failReason = failReason;
                return null;
            }

            // The lookup goes body, getFolderContentsResponse, getFolderContentsReturn,
            // catalogContents, item. When the return element or catalogContents is missing, the
            // loop is skipped and an empty list comes back.
            Configuration l_contentResponse = l_config.getChild("body") //$NON-NLS-1$
                    .getChild("getFolderContentsResponse"); //$NON-NLS-1$
            if (l_contentResponse.hasChild("getFolderContentsReturn")) { //$NON-NLS-1$
                Configuration l_contents = l_contentResponse.getChild("getFolderContentsReturn") //$NON-NLS-1$
                        .getChild("catalogContents"); //$NON-NLS-1$
                if (l_contents != null) {
                    Configuration[] itemEntries = l_contents.getChildren("item"); //$NON-NLS-1$
                    for (Configuration item : itemEntries) {
                        // Each item's absolutePath is printed to standard output as it is read.
                        System.out.println(item.getChild("absolutePath").getValue());
                        // Each entry is built from its item with the recurse flag and this catalog
                        // passed along; list order follows the item order in the reply.
                        SaasCatalogEntry entry = new SaasCatalogEntry(item, recurse, this);
                        l_catalog.add(entry);
                    }
                }
            }

            return l_catalog;
        } catch (MalformedURLException ex) {
            hackLog.write(this.getClass().getSimpleName() + ": " + ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        } catch (ProtocolException ex) {
            hackLog.write(this.getClass().getSimpleName() + ": " + ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException ex) {
            hackLog.write(this.getClass().getSimpleName() + ": " + ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        } catch (IOException ex) {
            hackLog.write(this.getClass().getSimpleName() + ": " + ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        } catch (XMLException ex) {
            hackLog.write(this.getClass().getSimpleName() + ": " + ex.getMessage()); //$NON-NLS-1$
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Asks the catalog service whether an object exists at the given path.
     * 
     * @param objectPath
     * @return true if the service reports the object as existing
     */
    public boolean doesObjectExist(String objectPath) {
        // Posts an objectExist request to the v2 endpoint whatever isVersion2 says. Every error
        // status or transport problem becomes false, so false means either absent or unknown.
        hackLog.write(this.getClass().getSimpleName() + ".doesObjectExist:  + " + objectPath); //$NON-NLS-1$

        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // Same scheme rule as getCatalog: HTTP with an explicit port for any valid port other
            // than "443" and "3306", HTTPS otherwise.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        // This and every other object operation here always target the v2 CatalogService, unlike
        // getCatalog.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            // Unlike the v1 catalog call, these object requests use the SOAP 1.1 text/xml type
            // from the start.
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // The connect timeout is 600000 ms, ten minutes. It bounds only the connection phase,
            // because setReadTimeout is not called.
            l_conn.setConnectTimeout(600000);
            // Keep-Alive headers let the platform reuse the underlying socket across calls, even
            // though each call opens its own connection object.
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // The path is concatenated into reportObjectAbsolutePath as given, so characters such
            // as & or < in it would change the XML; callers pass it already in XML-safe form.
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:objectExist>\n         <v2:reportObjectAbsolutePath>"
                    + objectPath
                    + "</v2:reportObjectAbsolutePath>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:objectExist>\n   </soapenv:Body>\n</soapenv:Envelope>";
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            // The token here is <<user>>, not the <<username>> used by getCatalog; replace is
            // literal, so each token must match its envelope exactly.
            l_request = l_request.replace("<<user>>", this.m_username);
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password));
            // Content-Length is the character count of the finished request. It is set after
            // substitution and before getOutputStream, since headers cannot change once the stream
            // is open.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                // For 500 the code tries to log the reply body through a temp file read back with
                // FileUtil.fileToBytes. getInputStream reports statuses of 400 and above as an
                // IOException, which lands in the IOException handler and still gives false.
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return false;
            }

            // else read the answer...
            InputStream l_responseIn = l_conn.getInputStream();
            // The reply is read as text with the platform charset; there is no gzip handling,
            // since this request does not ask for compression.
            String answer = SaasCatalog.getStringFromInputStream(l_responseIn);

            // XMLBuilderUtil.convertToConfig is used here rather than Configuration.load, and no
            // fault check runs, so a SOAP fault reply goes straight to the value lookup below.
            Configuration cc = XMLBuilderUtil.convertToConfig(answer);

            hackLog.write(this.getClass().getSimpleName() + ".doesObjectExist:  + " + answer); //$NON-NLS-1$

            // Takes the first child at each of three levels under the parsed root and reads its
            // text, which relies on the reply keeping that element order.
            // BoolUtil.interpretBoolean gets false as its second argument.
            return BoolUtil.interpretBoolean(
                    cc.getChildren()[0].getChildren()[0].getChildren()[0].getValue(),
                    false);
        } catch (MalformedURLException ex) {
            // Failures are logged through absCcLogging rather than printed, and give false just
            // like an error status.
            absCcLogging.error(this, ex);
            return false;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return false;
        }
    }

    /**
     * Generic object download...
     */
    public String downloadObject(String objectPath) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // downloadObject builds its URL by the same rule as the other calls: HTTP plus port
            // for a valid port other than "443" and "3306", otherwise HTTPS without a port.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        // Like the other object calls, this uses the v2 CatalogService regardless of isVersion2.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // Ten-minute connect timeout, as in the other object calls.
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:downloadObject>\n         <v2:reportAbsolutePath>"
                    + objectPath
                    + "</v2:reportAbsolutePath>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:downloadObject>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // The downloadObject envelope puts the path in reportAbsolutePath, and it is logged
            // before the credential tokens are filled.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replace("<<user>>", this.m_username);
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password));
            // Set from the final text before the stream opens; after getOutputStream the
            // connection no longer accepts header changes.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            // Statuses are handled as in doesObjectExist but give null instead of false; any other
            // status reaches the reply reader.
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                // This 500 branch tries to log the reply body, but getInputStream throws for error
                // statuses, so the IOException handler returns null instead.
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return null;
            }

            // else return an object...
            InputStream l_responseIn = l_conn.getInputStream();
            String answer = SaasCatalog.getStringFromInputStream(l_responseIn);

            // The whole parsed reply is logged before the value is taken from it.
            Configuration cc = XMLBuilderUtil.convertToConfig(answer);
            hackLog.write(this.getClass().getSimpleName() + ": " + cc.getXML().toString()); //$NON-NLS-1$
            // The downloaded content is the text of the first element three levels down, returned
            // as the service sent it with no decoding here. If a level has no children, the [0]
            // lookup fails with a runtime exception that the handlers below do not catch.
            return cc.getChildren()[0].getChildren()[0].getChildren()[0].getValue();
        } catch (MalformedURLException ex) {
            // Checked I/O failures are logged and turned into null.
            absCcLogging.error(this, ex);
            return null;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return null;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return null;
        }
    }

    /**
     * Fetches an object's content from the catalog service.
     */
    public String getObjectXML(String objectPath) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        // getObject requests share the v2 endpoint with every object operation.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:getObject>\n         <v2:objectAbsolutePath>"
                    + objectPath
                    + "</v2:objectAbsolutePath>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:getObject>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // getObject differs from downloadObject only in the operation name and the
            // objectAbsolutePath element. The request is logged while the credential tokens are
            // still in place.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replace("<<user>>", this.m_username);
            // Only the password is XML-escaped; the user name replaces <<user>> as given.
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password));
            // The length comes from the finished request text, which is why it is set only after
            // all replacements.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            // Reading the status after closing the body stream sends the request and waits for the
            // reply.
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                // Same 500 handling as downloadObject: the body logging depends on getInputStream,
                // which throws for error statuses, so the IOException handler returns null.
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return null;
            }

            // else return an object...
            InputStream l_responseIn = l_conn.getInputStream();
            String answer = SaasCatalog.getStringFromInputStream(l_responseIn);

            // No SOAP fault check happens here; a fault reply is parsed like any other, and its
            // first nested text is returned.
            Configuration cc = XMLBuilderUtil.convertToConfig(answer);
            hackLog.write(this.getClass().getSimpleName() + ": " + cc.getXML().toString());

            // Returns the text of the first element three levels below the root, the same lookup
            // as downloadObject.
            return cc.getChildren()[0].getChildren()[0].getChildren()[0].getValue();
        } catch (MalformedURLException ex) {
            // Checked failures become null after logging.
            absCcLogging.error(this, ex);
            return null;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return null;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return null;
        }
    }

    /**
     * uploadObject
     * 
     * <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://xmlns.oracle.com/oxp/service/v2">
     * <soapenv:Header/>
     * <soapenv:Body>
     * <v2:uploadObject>
     * <v2:reportObjectAbsolutePathURL>?</v2:reportObjectAbsolutePathURL>
     * <v2:objectType>?</v2:objectType>
     * <v2:objectZippedData>?</v2:objectZippedData>
     * <v2:userID>?</v2:userID>
     * <v2:password>?</v2:password>
     * </v2:uploadObject>
     * </soapenv:Body>
     * </soapenv:Envelope>
     * 
     **/
    public boolean uploadObject(String objectPath, String type, String payload) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // The scheme choice repeats the port rule used by every call here.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        // Uploads always go to the v2 endpoint.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // The 600000 ms limit covers only establishing the connection; the time spent sending
            // the payload is not bounded by it.
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:uploadObject>\n         <v2:reportObjectAbsolutePathURL>"
                    + objectPath
                    + "</v2:reportObjectAbsolutePathURL>\n         <v2:objectType>"
                    + type
                    + "</v2:objectType>\n         <v2:objectZippedData><<payload>></v2:objectZippedData>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:uploadObject>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // The envelope is logged with the <<payload>> token still in place, so neither the
            // uploaded data nor the credentials appear in the log.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replaceAll("<<payload>>", payload);
            // Credentials are filled in after the payload: the user name as given, the password
            // XML-escaped.
            l_request = l_request.replace("<<user>>", this.m_username); //$NON-NLS-1$ 
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password)); //$NON-NLS-1$

            // Content-Length reflects the final request including the payload, and it must be set
            // before getOutputStream opens the stream.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            // The body is never read on success; only the status decides the result.
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return false;
            } else if (l_responseCode != HttpURLConnection.HTTP_OK) {
                // Any status besides 200 that the earlier branches did not catch, such as 201 or
                // 401, also means failure, so true comes back for 200 only.
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            }

            // A 200 status counts as success even if the reply carries a SOAP fault, since the
            // body is never parsed.
            return true;

        } catch (MalformedURLException ex) {
            // Transport failures are logged and reported as false, the same as a rejected upload.
            absCcLogging.error(this, ex);
            return false;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return false;
        }
    }

    /**
     * createFolder
     * 
     * <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://xmlns.oracle.com/oxp/service/v2">
     * <soapenv:Header/>
     * <soapenv:Body>
     * <v2:createFolder>
     * <v2:folderAbsolutePath>?</v2:folderAbsolutePath>
     * <v2:userID>?</v2:userID>
     * <v2:password>?</v2:password>
     * </v2:createFolder>
     * </soapenv:Body>
     * </soapenv:Envelope>
     */
    public boolean createFolder(String objectPath) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // The folder call picks HTTP or HTTPS with the same port rule.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }
        // createFolder posts to the v2 CatalogService endpoint.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:createFolder>\n         <v2:folderAbsolutePath>"
                    + objectPath
                    + "</v2:folderAbsolutePath>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:createFolder>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // Logged while the user and password are still tokens; the folder path was
            // concatenated unescaped.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replace("<<user>>", this.m_username); //$NON-NLS-1$ 
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password)); //$NON-NLS-1$

            // Set from the finished request, before the output stream is opened.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            // The status is read only after the body has been fully written and closed.
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                // For 500, getInputStream throws as it does for any error status, so the logging
                // attempt ends in the IOException handler and returns false.
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return false;
            } else if (l_responseCode != HttpURLConnection.HTTP_OK) {
                // Anything but 200 is failure; the reply body is never read, so the result rests
                // on the status alone.
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            }

            return true;

        } catch (MalformedURLException ex) {
            // I/O failures are logged and mapped to false.
            absCcLogging.error(this, ex);
            return false;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return false;
        }
    }

    /**
     * createObject
     * 
     * <soapenv:Envelope
     * xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"
     * xmlns:v2="http://xmlns.oracle.com/oxp/service/v2">
     * <soapenv:Header />
     * <soapenv:Body>
     * <v2:createObject>
     * <v2:folderAbsolutePathURL>?</v2:folderAbsolutePathURL>
     * <v2:objectName>?</v2:objectName>
     * <v2:objectType>?</v2:objectType>
     * <v2:objectDescription>?</v2:objectDescription>
     * <v2:objectData>??</v2:objectData>
     * <v2:userID>userName</v2:userID>
     * <v2:password>password</v2:password>
     * </v2:createObject>
     * </soapenv:Body>
     * </soapenv:Envelope>
     * 
     * The description falls back to the name when it is not valid.
     */
    public boolean createObject(String path, String name, String type, String description, String object) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // createObject applies the shared port-to-scheme rule.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }

        // Object creation goes to the v2 CatalogService.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:createObject>\n         <v2:folderAbsolutePathURL>"
                    + path
                    + "</v2:folderAbsolutePathURL>\n         <v2:objectName>"
                    + name
                    + "</v2:objectName>\n         <v2:objectType>"
                    + type
                    + "</v2:objectType>\n         <v2:objectDescription>"
                    + (StringUtil.isValid(description) ? description : name)
                    + "</v2:objectDescription>\n         <v2:objectData><<objectdata>></v2:objectData>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:createObject>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // Path, name and type go into the envelope unescaped. The description falls back to
            // the name when StringUtil.isValid rejects it, so name "Sales" with a rejected
            // description sends Sales in both elements.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replace("<<user>>", this.m_username); //$NON-NLS-1$ 
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password)); //$NON-NLS-1$
            // The object data is filled in after the credentials, so token-like text inside it is
            // left alone.
            l_request = l_request.replaceAll("<<objectdata>>", object); //$NON-NLS-1$ 

            // The length covers the object data as well, so it is computed only after the last
            // replacement.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return false;
            } else if (l_responseCode != HttpURLConnection.HTTP_OK) {
                // Only a 200 status is success; other codes are logged with their message and give
                // false.
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            }

            // Returns on the status alone; the reply body, which could carry a SOAP fault, is not
            // read.
            return true;

        } catch (MalformedURLException ex) {
            // Checked I/O problems are logged and become false.
            absCcLogging.error(this, ex);
            return false;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return false;
        }
    }

    /**
     * 
     * <soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/" xmlns:v2="http://xmlns.oracle.com/oxp/service/v2">
     * <soapenv:Header/>
     * <soapenv:Body>
     * <v2:deleteObject>
     * <v2:objectAbsolutePath>?</v2:objectAbsolutePath>
     * <v2:userID>?</v2:userID>
     * <v2:password>?</v2:password>
     * </v2:deleteObject>
     * </soapenv:Body>
     * </soapenv:Envelope>
     */
    public boolean deleteObject(String path) {
        // Setup the connection URL
        String l_callUrlString = null;

        // determine URL string...
        if (StringUtil.isValid(this.m_hostPort) && !this.m_hostPort.equalsIgnoreCase("443") && //
                !this.m_hostPort.equalsIgnoreCase("3306")) {
            // deleteObject chooses the scheme by the same port rule as every other call.
            l_callUrlString = "http://";
        } else {
            l_callUrlString = "https://";
        }

        // Deletion requests are sent to the v2 CatalogService.
        l_callUrlString = l_callUrlString + this.callHost(l_callUrlString) + "/xmlpserver/services/v2/CatalogService";
        hackLog.write(this.getClass().getSimpleName() + ": " + l_callUrlString);

        HttpURLConnection l_conn = null;
        try {
            URL l_callUrl = new URL(l_callUrlString);
            if (this.m_trustAllCerts) {
                try {
                    OracleTrustAll.setupTrustAll();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
            }

            // retrieving connection
            l_conn = (HttpURLConnection) l_callUrl.openConnection();

            // setup the connection
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(this.getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            l_conn.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // Ten-minute connect timeout, like the other object calls.
            l_conn.setConnectTimeout(600000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            l_conn.setRequestProperty("SOAPAction", "");

            // Create the authorization
            String authenticationDetails = this.m_username + ":" + this.m_password;
            byte[] authBytes = authenticationDetails.getBytes("UTF-8");
            String auth = new String(Base64Util.encode64(authBytes));
            l_conn.setRequestProperty("Authorization", "basic " + auth);
            hackLog.write(this.getClass().getSimpleName() + ": ---> Basic Authorization Setup");

            // build the request
            String l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n   <soapenv:Header/>\n   <soapenv:Body>\n      <v2:deleteObject>\n         <v2:objectAbsolutePath>"
                    + path
                    + "</v2:objectAbsolutePath>\n         <v2:userID><<user>></v2:userID>\n         <v2:password><<password>></v2:password>\n      </v2:deleteObject>\n   </soapenv:Body>\n</soapenv:Envelope>";
            // The path goes into objectAbsolutePath unescaped; the credentials are still tokens
            // when this is logged.
            hackLog.write(this.getClass().getSimpleName() + ": " + l_request);

            l_request = l_request.replace("<<user>>", this.m_username); //$NON-NLS-1$ 
            l_request = l_request.replace("<<password>>", Exceptions.escapeXml(this.m_password)); //$NON-NLS-1$

            // Computed from the finished request, before the stream opens.
            l_conn.setRequestProperty("Content-Length", Integer.toString(l_request.length()));
            OutputStream out = l_conn.getOutputStream();
            @SuppressWarnings("resource")
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();
            hackLog.write(this.getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode()
                    + "; connection response: " + l_conn.getResponseMessage());

            // Error codes coming back...
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            } else if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                InputStream l_responseIn = l_conn.getInputStream();
                File l_response = SaasCatalog.getBytesFromInputStream(l_responseIn);
                hackLog.write(this.getClass().getSimpleName() + ": " + new String(FileUtil.fileToBytes(l_response)));
                return false;
            } else if (l_responseCode != HttpURLConnection.HTTP_OK) {
                // Any other status that reaches here, such as 204 or 401, is failure too.
                hackLog.write(this.getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return false;
            }

            // True means only that the service answered 200; the body is not inspected.
            return true;

        } catch (MalformedURLException ex) {
            // Logged and mapped to false.
            absCcLogging.error(this, ex);
            return false;
        } catch (ProtocolException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (UnsupportedEncodingException ex) {
            absCcLogging.error(this, ex);
            return false;
        } catch (IOException ex) {
            absCcLogging.error(this, ex);
            return false;
        }
    }

    /**
     * The host of a call, with the port when the call goes over http, to a port of its own.
     *
     * @param a_scheme
     *            the scheme of the call
     * @return the host, and the port if any
     */
    private String callHost(String a_scheme) {
        return "http://".equals(a_scheme) ? this.m_hostName + ":" + this.m_hostPort : this.m_hostName;
    }

    /**
     * Check for fault.
     *
     * @param a_conf
     *            the a_conf
     * @return the string
     */
    private String checkForFault(Configuration a_conf) {
        // Walks body, fault, reason, text. A missing body or fault returns null, meaning no fault,
        // while any exception on the way returns that exception's message as the reason.
        try {
            Configuration body = a_conf.getChild("body"); //$NON-NLS-1$
            if (body == null) {
                return null;
            }
            Configuration fault = body.getChild("fault"); //$NON-NLS-1$
            if (fault == null) {
                return null;
            }
            Configuration reason = fault.getChild("reason"); //$NON-NLS-1$
            // reason is not null-checked, so a fault without a reason or text child ends in the
            // catch below rather than returning null.
            return reason.getChild("text").getValue(); //$NON-NLS-1$
        } catch (Exception ee) {
            // The exception's message becomes the fault text, so a malformed fault still stops
            // getCatalog whenever that message passes StringUtil.isValid.
            return ee.getMessage();
        }
    }

    /**
     * Gets the string from input stream.
     *
     * @param is
     *            the is
     * @return the string from input stream
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        String l_answer = null;

        // Reads in 8192-byte chunks until read returns -1, so an empty stream gives an empty
        // string; the input stream itself is not closed here.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                os.write(buffer, 0, len);
            }
            // Decodes with the platform default charset, not with any charset the reply declares.
            l_answer = new String(os.toByteArray());
        }

        return l_answer;
    }

    /**
     * Copies the input stream into a temp file.
     *
     * @param is
     *            the is
     * @return the temp file holding the stream's bytes
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    private static File getBytesFromInputStream(InputStream is) throws IOException {

        // The response bytes go to a new temp file with the "resp" prefix and "bin" suffix created
        // by FileUtil; the callers read them back with FileUtil.fileToBytes.
        File l_temp = FileUtil.createTempFile("resp", "bin");
        FileOutputStream l_tfos = new FileOutputStream(l_temp);

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks straight into the file stream, which is closed once read
            // returns -1.
            for (int len = is.read(buffer); len != -1; len = is.read(buffer)) {
                l_tfos.write(buffer, 0, len);
            }
            l_tfos.close();
        }

        // The temp file goes back to the caller, which owns it from here; this method does not
        // delete it.
        return l_temp;
    }

}
