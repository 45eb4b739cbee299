/*
 * Runs a caller's SQL query through a remote report web service over SOAP and writes the decoded
 * result to a local file. validate makes sure a catalog folder, a data model and a report exist on
 * the server, uploading embedded archives for any that are missing, so that the report runReport
 * names is present. runReport calls makeCall to post a runReport request carrying the query in
 * base64 as the parameter theQuery and get back a reportFileID, then loops over getChunk until the
 * service returns no further offset, decoding the base64 chunks in order into the output file.
 * HTTP failures in makeCall become a small ERROR XML file that runReport copies into the output,
 * with isErrored set for the caller to check. isVersion2 switches both calls between two endpoint
 * paths, envelope shapes and credential placements, and the static isvalidated flag is shared by
 * every instance.
 */
package com.lorrevex.cloudjdbc.oracle;

import com.lorrevex.cloudjdbc.coreutil.Base64Util;
import com.lorrevex.cloudjdbc.coreutil.Exceptions;
import com.lorrevex.cloudjdbc.coreutil.FileUtil;
import com.lorrevex.cloudjdbc.coreutil.JWTGenerator;
import com.lorrevex.cloudjdbc.coreutil.StringUtil;
import com.lorrevex.cloudjdbc.exceptions.OracleSaasException;
import com.lorrevex.cloudjdbc.exceptions.XMLException;
import com.lorrevex.cloudjdbc.logging.hackLog;
import com.lorrevex.cloudjdbc.util.ConnectionBean;
import com.lorrevex.cloudjdbc.xml.Configuration;
import com.lorrevex.cloudjdbc.xml.XMLBuilderUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * Holds one set of connection settings; each call opens its own HTTP connection and disconnects it
 * before returning, so no connection stays open between calls.
 */
public class SaasGenericQuery 
{
    /**
     * Static, so setInvalidated on any instance affects all of them; validate skips its server
     * work only when this is true and no rebuild is asked.
     */
    private static boolean isvalidated = false;
    
    /**
     * 1048576 bytes; used to turn megabyte counts into the byte size sent as the chunk size.
     */
    public long ONEMB = 1024 * 1024;
    
    /**
     * Set only by the ConnectionBean constructor; when non-null, validate builds its SaasCatalog
     * from it instead of from host and credentials.
     */
    private ConnectionBean connectionBean;
    
    private boolean preserveFiles = false;

    /**
     * Host and port form the service URL; the constructors turn an empty port, 443 or 3306 into
     * 443, which makes makeCall and getChunk use https.
     */
    private String m_hostName;
    private String m_hostPort;
    private String m_username;
    private String m_password;
    /**
     * Base64 text of the public certificate, private certificate and fingerprint; a non-empty
     * pubCert switches non-v2 calls from basic auth to a bearer token built from these after
     * decoding.
     */
    private String pubCert;
    private String privCert;
    private String fingerprint;
    /**
     * Passed unchanged to the token generator alongside the decoded certificates.
     */
    private String certUUID;
    
    
    /**
     * 15 MB by default (15 × 1048576 = 15728640 bytes); sent as the size element of every
     * downloadReportDataChunk request.
     */
    private long m_chunkSize = ONEMB * 15;
    /**
     * When true, each call runs OracleTrustAll.setupTrustAll before opening its connection.
     */
    private boolean m_trustAllCerts = false;
    /**
     * Cleared at the start of each makeCall status check and set when the reply has one of the
     * status codes mapped to an error file; runReport then returns that error rowset rather than
     * throwing.
     */
    private boolean isErrored = false;
    
    /**
     * Public switch read on every call: true uses the v2 ReportService path and SOAP 1.1 envelope
     * with credentials in the body and gzip accepted; false uses the ExternalReportWSSService path
     * with SOAP 1.2 and credentials only in the Authorization header.
     */
    public boolean isVersion2 = false;

    /**
     * Catalog path of the report that makeCall runs; it is the same path validate looks for and
     * uploads.
     */
    public String m_reportName;

    
    
    // --------------------------------------------
    
    
    public SaasGenericQuery()
    {
        
    }

    /**
     * Credentials-only constructor: no certificate fields are set, so every call uses basic auth,
     * and validate builds its catalog from host and credentials.
     */
    public SaasGenericQuery(final String a_host, final String a_port, final String a_user, final String a_password)
    {
        this.connectionBean = null;
        this.m_hostName = a_host;
        this.m_hostPort = a_port;
        if (!StringUtil.isValid(this.m_hostPort) || this.m_hostPort.equalsIgnoreCase("443") || this.m_hostPort.equalsIgnoreCase("3306"))
        {
            this.m_hostPort = "443";
        }
        this.m_username = a_user;
        this.m_password = a_password;
        m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", this.m_username);
    }
    
    

    /**
     * Copies every connection setting, certificates included, from the bean and keeps the bean
     * itself so validate can hand it to SaasCatalog.
     */
    public SaasGenericQuery(final ConnectionBean connectBean)
    {
        this.connectionBean = connectBean;
        this.m_hostName = connectBean.getHost();
        this.m_hostPort = connectBean.getPort();
        // Same port rule as the credentials constructor, applied to the port the bean reports.
        if (!StringUtil.isValid(this.m_hostPort) || this.m_hostPort.equalsIgnoreCase("443") || this.m_hostPort.equalsIgnoreCase("3306"))
        {
            this.m_hostPort = "443";
        }
        this.m_username = connectBean.getUser();
        this.m_password = connectBean.getPass();
        pubCert = connectBean.getPubCert();
        privCert = connectBean.getPrivCert();
        fingerprint = connectBean.getFingerprint();
        certUUID = connectBean.getCertUUID();
        m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", this.m_username);
    }
    
    
    
    
    
    /**
     * Tells whether the last makeCall on this instance ended in one of the mapped error statuses.
     */
    public boolean isErrored()
    {
        return isErrored;
    }
    
            
    
    /**
     * Takes host and credentials directly but certificates from the bean, and sets a custom chunk
     * size; the bean itself is not stored, so validate falls back to host and credentials.
     */
    public SaasGenericQuery(ConnectionBean bean, final String a_host, final String a_port, final String a_user, final String a_password, final int a_chunkSizeInMB)
    {
        // The int megabyte count is promoted to long before multiplying, so 20 gives 20971520
        // bytes without int overflow, and 0 gives a chunk size of 0.
        this.m_chunkSize = (a_chunkSizeInMB * ONEMB);
        this.m_hostName = a_host;
        this.m_hostPort = a_port;
        if (!StringUtil.isValid(this.m_hostPort) || this.m_hostPort.equalsIgnoreCase("443") || this.m_hostPort.equalsIgnoreCase("3306"))
        {
            this.m_hostPort = "443";
        }
        this.m_username = a_user;
        this.m_password = a_password;
        pubCert = bean.getPubCert();
        privCert = bean.getPrivCert();
        fingerprint = bean.getFingerprint();
        certUUID = bean.getCertUUID();
        m_reportName = "/Custom/FenveNex/Data Query.xdo".replace("<<user>>", this.m_username);
    }

    
    
    
    /**
     * Shorthand for an XML-format run: "xml" is the output type and, when no output name is given,
     * also the temp file suffix.
     */
    public File runReport(final String a_outFileName, final String a_query) throws IOException, XMLException, OracleSaasException
    {
        hackLog.write(getClass().getSimpleName() + ".runReport1: ");
        return this.runReport(a_outFileName, "xml", a_query);
    }
    
    /**
     * Clears the shared flag so the next validate on any instance checks the server again.
     */
    public void setInvalidated()
    {
        isvalidated = false;
    }

    
    
    
    /**
     * Makes sure the folder, data model and report exist, creating them in that order because each
     * step needs the one before; with rebuild true it first deletes the report and data model so
     * both are uploaded fresh.
     */
    public void validate(boolean rebuild) throws SQLException
    {
        hackLog.write(getClass().getSimpleName() + ".validate: " + (isvalidated ? "Is Validated" : "Is Not Validated"));
        hackLog.write(getClass().getSimpleName() + ".validate: " + (rebuild ? "Do Rebuild" : "Do Not Rebuild"));
        
        // Returns early only when the shared flag is set and no rebuild is asked; otherwise the
        // server is checked.
        if (isvalidated && !rebuild)
        {
            hackLog.write(getClass().getSimpleName() + "Already Validated");
            return;
        }
        else
        {
            hackLog.write(getClass().getSimpleName() + "Validating");
        }
        
        try
        {
            hackLog.write(getClass().getSimpleName() + "get catalog, " + " isver2[" + (isVersion2 ? "Yes" : "No") + "]");
            SaasCatalog catalog;
           
            // The bean carries the certificate settings, so it is used when present; the host and
            // credentials path serves the constructors that do not keep a bean.
            if (this.connectionBean!=null)
            {
                catalog = new SaasCatalog(this.connectionBean);
            }
            else
            {
                catalog = new SaasCatalog(this.m_hostName, this.m_hostPort, this.m_username, this.m_password);

            }
            
            // Each flag starts false and becomes true only when the object is seen in the listing
            // or is created, and the flags decide which create steps run below.
            boolean dirCreated = false;
            boolean dmdCreated = false;
            boolean repCreated = false;
            
            // Gathers failure reasons in step order, for example "A; DIR B; REP C", and becomes
            // the SQLException message if anything is still missing.
            String errors = "";
            
            
            // -- Make Directory
            
            if (rebuild)
            {
                // -- kill it all
                hackLog.write(getClass().getSimpleName() + "**** force rebuild");
                // Deleting both objects makes the later create steps upload new copies of the data
                // model and the report.
                catalog.deleteObject("/Custom/FenveNex/Data Query.xdo".replaceAll("<<user>>", this.m_username));
                catalog.deleteObject("/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm".replaceAll("<<user>>", this.m_username));
                
                // The report and data model were just deleted, so both must be uploaded again; the
                // folder is kept, and whether it still lists decides if a folder create is tried.
                dmdCreated = false;
                // the folder stays, and creating an existing folder is refused: it counts as made when it lists
                dirCreated = catalog.getCatalog("/Custom/FenveNex", false) != null;
                repCreated = false;
            }
            else
            {
                // -- Do we have a main directory?
                ArrayList<SaasCatalogEntry> entries = catalog.getCatalog("/Custom/FenveNex", false);
                // A null listing means the folder could not be read; the catalog's reason starts
                // the error text and the folder create below is attempted.
                if (entries==null)
                {
                    errors = catalog.getFailReason();
                }
                else
                {
                    // A non-null listing, even an empty one, means the folder exists; its entries
                    // are then matched by absolute path, ignoring case, to find the report and
                    // data model.
                    dirCreated = true;
                    for (SaasCatalogEntry fce : entries)
                    {
                        // Only exact path matches count, so objects with any other name in the
                        // folder leave both flags unchanged.
                        if (fce.getAbsolutePath().equalsIgnoreCase("/Custom/FenveNex/Data Query.xdo"))
                        {
                            repCreated = true;
                        }
                        else
                        {
                            if (fce.getAbsolutePath().equalsIgnoreCase("/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm"))
                            {
                                dmdCreated = true;
                            }
                        }
                    }
                }
            }
            
            hackLog.write(getClass().getSimpleName() + "BI DIR: " + dirCreated + "  BI REP: " + repCreated + "  BI DM:" + dmdCreated);
    
            
            if (!dirCreated)
            {
                hackLog.write(getClass().getSimpleName() + "Creating Main directory");
                // Example: if the listing failed with reason A and this create fails with reason
                // B, errors becomes "A; DIR B".
                if (catalog.createFolder("/Custom/FenveNex"))
                {
                    // -- Created directory
                    dirCreated = true;
                    hackLog.write(getClass().getSimpleName() + "Main Directory Created");
                }
                else
                {
                    // Failed
                    hackLog.write(getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                    dirCreated = false;
                    errors += (errors.length() > 0 ? "; DIR " : "DIR ") + catalog.getFailReason();
                }
            }
            
            
            // -- Create Data Model
            
            if (!dmdCreated)
            {
                // Without a folder there is nowhere to upload, so this step is skipped and adds no
                // DM reason; the final check still fails on the missing folder.
                if (dirCreated)
                {
                    hackLog.write(getClass().getSimpleName() + "Creating Data model");
                    // Uploads the embedded data model archive as type xdmz to the fixed catalog
                    // path; the archive text is passed to the catalog unchanged.
                    if (catalog.uploadObject("/Custom/FenveNex/FENVENEX_GENERIC_QUERY_DM.xdm".replaceAll("<<user>>", this.m_username), "xdmz", "UEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAX2RhdGFtb2RlbC54ZG29V21v2zYQ/p5fwemLkyK1HLfrOsfOoMhMY8xvleSkRVEQskTbQilRpajEHvLjd6QsSwnsNsXaEUEgnu65F97x9Lj71zpm6I6KLOIJ6qHGWbPVQDQJeBglSyXI5eLl28ZfF0fd0Jf+iIeUIcAkWc9YSZl2TFPvmlz4AaPNgMcmX6dKmBql4Z7RbraMAtZZh/FzoFvlLNwp38Nq3r8C9aXZbrXOzA+joRusaOwbKKQLP2eyDyG6PBcBdeiiZ0y0YXQ5QBgbF0cIIZ3EVPCUChnRTMuUOC1EG5T4Me0ZURKwPKQk9QXsJWQBufgsh1cLn2XUML+HTHLGCGY0pon8Uazg9xmV0l8+F0jXBRAgGVlwQRifPxeLP9jDWR+T4WCMyRXGfWKN+8S2HGdgvcPEwd7MGZOriUOGk8vnGoXiqWBI4INWiclTUDmMWdKECl9SwnOZ5lLlEfvV2YHJw1ieyiiO/qHka07FhtA1DXIJjffsstHEnzNKVNzBKk++VMDDmOwrIzFPIgkHLmjKhSRlDuFev11zT/fpjnSprHpxKyjrs4b2S3z2XmVmILlJlesoThk1SohCQTQofNz+VpqyKPDVQfQvyZVrjwyUZNpQz5Aih9JkafkEqTv83vOXY+3WQPMoCUdwp6IblYmV2TyOIa7UlaJMq+ZfhfDbJ7tvedanPraHloOPzBc/fx2hF2hsjXBHu3S9q9uJ87dL3uExdgY2eT/DzkfSHyk1B98M3MFk3EFnzbYSTGfOdOIqqLeKMuQnPNnEPM9Qykx1fHPGgy+oaB6aIbmiCEp+F4U0RLqxABIiQWUukgwpi9XyUZCLjAsEbauRgmZweAguchM0lXI3vaiH5XbU7gY7pQk4O7yzZ82864lTc9DHru0Mph4gFe5luVD1+GSzV3BwKaMw/Et3MF7hr91qv94eMxdfsiqawXjgDawhsh1slSFt8/slJW+ib67JLZTfvR5M0XjiDWz8bW1YzWcY/eFVN6o7DLpnCR+QbdswNRgQzDQqIp8hX1DdKBlnus+K0cIXT067ZrRu8xT5WcaDSNtU9/5Ue2F8CTcejLMlF5FcxdoNYCQNlOZ8sy/9gKcbES1XsjAS+zDiuERzivKMhqfqfQRg6OwwyqSI5rmyhe7BAQzr754pXadwGzJ0DxFJmiDINI4yzTgWgse7hPdhf3mhni67PAt0bJ+gduvsz5cqeviM77kG/0ukP3+Zem57H6cYuR9d+MZf2TPHhXEzcGE8XaFid6611iEn29Gm1yNAoSL8++eoFCO0WDeWY19bTvv4FTC51sn50SV+Nxhr1epp93Wp0J0eyiUjIGgCt5BEcnLni2Dli/axeqGZK23OgXe8eU1CqnbHM29IHOu2aVuuR7yJej7uwNXTX8KTk5PznaPJFI/r6QDtqZyfV0EBacJ6FKPba0BMvGsYPwj+fyvwhouH2PZQo9F4eHDfD+1JHz88wA5hxwF+pfanu7cgG9XfjrDrAiFDV85khPoza9j4obCr0Mf9WiKdWnkhxMrGuVZRyp8/12mG+lDumIq5pSo1drNjMt2CxiHBuSwoheIGpO8aKE8iiAzYRiF/zCW6CZRsCGNmL/8piVRhvNjQO7icHtzZJfD0rQKjazUHy23F4ysyV4q2fsp+MPQ09TTNgl8fHTXvEmDiQMqnzA80oe8ZZ4+4V5SoTJk/p6xmqCKO5s7ZQfdVHf5zADVTB0Oo7bfl0nxVVW97ZHOwIMGxuXsdhZpKVkdYyS7GXbO2Kzw8hXTh45Eyf7PDwzPUMasnUoj2U19GF5B4+4+36Rp4MAfm+ur1G3g2DxrYdVwBbVXA3+u4rvkkku5S8DwdRvA7YMfcy9iLNte/gy+O/gVQSwcISybVyXYFAAA/DwAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAKAAAAc2FtcGxlLnhtbO2dW3PaSBbH3/0p2Kc8zCL36Zu6VYxnJCEcsjH2As7tRYVtYlOLoQqwJzuffltgCG3aRjgjsvIcFxWj5kj+9+3wSx/1Ue23b7fDyn1/Mh2MR5VfK2/AI28q/dHl+Gowus4K7mZfq+rNb0cHtX9Uq8f9UX/Sm/WvKhf/rZxOepfDfiVqVs7uLoaD6U1/UqnWe7Nef3Q9GPX/Wbky72/HV/1hkMZ309n4No0mg6vr/jQNr24Ho7Q7Hg+naXZGepKZTdNPn9520uOklbSbcfrv86T9Oa2fpN+ubivVqlHQPv3YSbrmTfdtMv/06JJ+mH752CLNeHz9ZfTu/qIT/fHl07uvnz9+m35i0fCCRdMvH/Rt7XB1SnYVc4mzpN05baXN+hEjix8qBZif2uH3jw5qSaORxN3mhyTtdMN2N62H3eSIEkqqRFSp6hISzF+eucAv83e1Q+c565dKWvVFIfeBVs2LwZYLrc44qEXnnWYr6Zh2ap+en2UqjeTNwoNafsGWzPDs7H0zDlvdtHV+EiXtw6ys2203o/NuksbG6Pi0/dkqBeuIWkfMOuLWkbCOpHXkW0fKOtL2Xyf2oa0GbDlg6wFbENiKwJYEtiawRYGtitqq6KM2slVRWxW1VVFbFbVVUVsVtVVRWxWbq3ofdrrp+VnW4ZvjQwVEB0J7grLl+Niwty5RT6PPR73J6G74dezd9kdX4z97v98Mrm+ms0m/PxvMvMvxrXWR+Rm2jPenx83WUSjq9TimplvqUWxaJSGCMS0JAxJGkaC2lMU5B7W4neSXsWb8cGbTzPUnW8G4hWUr2MYHtdPonZmd6QfjLbLSxWw5MhrdH6xczsMxWzmalcHHMJvr5vJhetY+7ZqLHLVqh45Sc6128yQ07jE5CZvvN72YMBd/bPH9pLO3p63EFGVjIfu02TpOw3q9nTmQRenSstWsO0ocjoHZ45s9cgL2+Gb2+Gb2+Gb2+Gb2+Gb2+Gb2+Ob2rOO2Km6r4o98k62K26q4rYrbqritituqhK3qof3AVUhdhcxVyF2FwlUoXYW+q1C5CrVTvLtKzjqBs1LgrBU4qwXOeoGzYuCsGTirBs66PXLd8/kOR8axDGuHj0sf21GnHd2wY047tmHHnXZ8w0447cSGnXTayQ0732nnb9gpp53asNNOO73ZzsTd0GTT8oku2ewTcHcKbPYKuLsFNvsF3B0Dmz0D7q6BrG8OFyz6FJFyxYjwaV4iBVIyIn1aMBIpEulyfFAaAA8APEbFDkTa7t3cDb3OzWRw35vOeve939+uw2Ccm0ljGSZxFMVmNsZhpNaZVHEltzJpHiHbqPR7S0BAzUyh/m5UCnmpVBRDpQtPhlSKVIpUilSKVFpyKgUmcq+TAlSJKBWVPikYqRSpdDk+QAQUAhCe9PkOVHo/uJyNJ4Oed3E3G/YnL10nfWDSRPCXMel2GVuJdNUKpu7MzBJVEJH6hRGp8WIciRSJFIkUiRSJtMREKkATKv18RGq+t6AKvDxE+pxgJFIk0uX4ABkAC5j2iNp/5D6SoClnPjMwqrUU60RKiW4UHrlfbwUScOWZooKIFEgxSDp3Yz5BJEUkRSRFJEUkLTOSUqm4zBm6X3x3lWiR9DnBiKSIpMvxASLgJKDM0+SnIKlqaCKjyEAp0fU5kqoFkhIl4j0h6bwVmAooeEzueDNpfiSlBSHp3I1h3B6RFJEUkRSRtMxImt2DpZna4W5SRsqDpM8JRiRFJF2Oj2yJNNvc43FKd0DSzt20N/L+NenP/vyBmL0WhIc8VEQRto6jWkXhVhx9XkKOO0gfau8HRJrZIQpCUVncHaSaA5IokiiSKJIokmiJSVRQTSnJH6+nVbINIP+PSPQ5wUiiSKLL8QEZiBkc8wTRP7KvKX+AHuIolOZLXGvWWA/QE9LYjp+Ov7t1+XNVTxEQZeaBLGr5syDonDsqwIg8QidCJ0InQmepoZMxwhVCJ0Ln3xo6dcCpeXmaqv1AZ3ZXqAy5/6K7Ql8OnaaekC3zFrfQCaog6MwclUboROhE6EToROgsM3RSyRX4eWLuoAXJ7hcrDXRuEYzQidC5nk3Tz8YHJbvslf+LcorKCCLtx3UVqkj60TqDynoj2WtOURkwM0u4LgpJi8opmnkxjUSKRIpEikSKRFpiIhVEKeHvkr0JaEmIdItgJFIk0uX4AJ6NDxAeY7ssg1737ma9W++iN7176aYklvj1RsPXAH5ssGqdRhtMRltp9HkJObI2rdeekB33yOfObq8LWhudey/M2oQkiiSKJIokWmoSpZoSxjEgjyT6NyTRVaBaBsKwmPZ87u8xIK/jaM8BeRlw88oC8kXlrgde3F2ghPkInQidCJ0InQidJYZOrkALTnZ5pFK5lj+fFIzQidC5HB9Z5no/AO4xsgt0/vjyZ7YJXlFJoFGPid9orG+CN9OEFL38uaq9WNwbWlQgviASXXgvhiSKJIokiiSKJFpiEp2HsnjO/UgYiEcSfW0kughFs0DoQBCPiV0yhL6WQPy89px6BHZcFM0diC9qk1LmvQRuUkISRRJFEkUSLTWJUql8slOuelkeEn1OMJIokuhqfNCAq4AKj0nYZZPSqDe68v5j/vmBNPWJ8uN6ohqKKFhfEqWR1tv3Jz2nIE+G+kXdeSCKTAsKrLgM9T7BDPUIogiiCKIIouUGUU2pzpmhHu8IRRB9bSC6TF1E5xnqpdzbHaGCmf8AUq0VWV8H9RO/2BRN1C/22fFQ0MPjM0fFCCajR+hE6EToROgsM3RSKcB85+WNwz/kcikLdD4nGKEToXM9OZEKuPAI/wkpmkQ9BjBt54e+ahC1vgSqqKB7TdGkAiY9ArygeHxBD+pceDHco4REikSKRIpEWmYiFaAJk/mXQfHZ8Uikr4dIV09N51k8XvD1mPRenx2fhInQhApFBLEe1gli+z6lv+zZ8TzbNk9ZkdvmC8oaOndjPi6SIpIikiKSIpKWGkmppgA5s4ZiZB6R9LUh6SpXExge87Te0xM7f1quJkECkUEnKwo6RXGReQBMEIrQidCJ0InQWQbozH51EuPW/wdQSwcI7uIPIvUIAACOvgAAUEsDBBQACAgIABxwKFoAAAAAAAAAAAAAAAAOAAAAfm1ldGFkYXRhLm1ldGGdkl1rwjAUhu/9FVlgV2N27mqMtCL9GGW0bm1FRKRk62EL5osmiv33a637uBgWvHtOeJPncE7I9CA42kNtmJIunozvMAL5riomP1y8KKLbB4yMpbKiXElwcQMGo6k3IgIsrail3gghAtLWDEzHp6rpua220Hjkau0Hs2K2fmP6MWBGc9qkVMBm4xGnC3yH95Tv4DeeF9Fynj3n5VOYhlnsl6+LMFuVQXK82Id7p/NHeq6BIMz9LH4p4nk6JL/YoWulobZNQvWQY3K5hNrPodev7yN/Z6wSLXSjVPXWtBi0a7tJVAX8dP7viMeHSpzprsfj0onz8xm+AFBLBwh5PFpt+AAAAFACAABQSwMEFAAICAgAHHAoWgAAAAAAAAAAAAAAAA0AAAB+c2VjdXJpdHkuc2Vj5ZNBT8JAEIXv/IrJmshFu3rT0EKUAiEG1AIxnsjSDrJxttvsbhH+vW0RVMCLN+P1vcnbN192/NZKESzRWKlTCKB+6V3UAdNYJzJ9KYXJuHt+VW81a77FODfSrZs1APAzTTJeg9GEqVAYsNv+Te4W2rBK60364b4WSpuRWA8/xmHjQVRYrAotc+eaEjQPaJS0ZamtUXqCSL9BJtwiYLydW6cVH427T9q8Wh4KJ2CgE6RKu4/uRtNeZ9iJ+u3p46QTPU/DgbdKVNGlXMTKZdFiLsgig2z3nA2YNiIm9GbSy/IZSbtA481zorZOXbHGWeP0ZHXdAMZ3nfnR0j7fMPqZV6JkKq0zwh1gO7QO6H0d+b8Qi0CbK9zj913dR7d1/wQ1gyLZ4jrmFx+gvF/8BVKff970O1BLBwiE4DCzMwEAAAoEAABQSwECFAAUAAgICAAccChaSybVyXYFAAA/DwAADgAAAAAAAAAAAAAAAAAAAAAAX2RhdGFtb2RlbC54ZG1QSwECFAAUAAgICAAccCha7uIPIvUIAACOvgAACgAAAAAAAAAAAAAAAACyBQAAc2FtcGxlLnhtbFBLAQIUABQACAgIABxwKFp5PFpt+AAAAFACAAAOAAAAAAAAAAAAAAAAAN8OAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIABxwKFqE4DCzMwEAAAoEAAANAAAAAAAAAAAAAAAAABMQAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA6wAAAIERAAAAAA=="))
                    {
                        // -- Created data model
                        hackLog.write(getClass().getSimpleName() + "Data Model Created");
                        dmdCreated = true;
                    }
                    else
                    {
                        // Failed
                        hackLog.write(getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                        dmdCreated = false;
                        // A DM reason is appended after any DIR reason, with "; " between them
                        // when errors already holds text.
                        errors += (errors.length() > 0 ? "; DM " : "DM ") + catalog.getFailReason();
                    }
                
                }
            }
            
            
            // -- Upload Report
            if (!repCreated)
            {
                // The report needs the data model, so it is uploaded only when both the folder and
                // the data model are in place.
                if (dirCreated && dmdCreated)
                {
                    hackLog.write(getClass().getSimpleName() + "Creating Report");
                    // Uploads the embedded report archive as type xdoz at the same path runReport
                    // runs.
                    if (catalog.uploadObject("/Custom/FenveNex/Data Query.xdo".replaceAll("<<user>>", this.m_username), "xdoz", "UEsDBBQACAgIALlzKFoAAAAAAAAAAAAAAAALAAAAX3JlcG9ydC54ZG+NVF1P4kAUfedXTPrikxT1ZYOgUcCNWUC2yLr7ZMbp1U6YmTuZDwF//d620LgbSUpS0p45536c29vB9VYr9g7OSzRsyE7Our0TBkZgLs1bCcTwevrt5PqqM3Bg0QVGAuOHSRGC7adp9dRFx4WCrkCd4taWoE1qYn/r84a8oV93c0H0t/S81ztLf8+mS1GA5smhhmFy3u0lLOeBzzAHNUyCi5Cw6OFW2gV3XEMg6gG3DvMowM0JHyav0pzSxY2QXI1QazREOYh+PdSsT9Aj9+s7hZsSFNEH1GPKPEITHKoK5FTfAtzKg6P4XHnYg0vNXcjg1YEv/j0puf8dXHUYY4OmKxYdRU9HVcZ0+Xj3hG7tq5uH7Mfy+ftkPsnuR88/V5Psz/N41t3mOkn3QcALJ20gs/YIeWDBhR0zVXu+wM2+A0++chVh79bXfDRKGmjFtGCm0qzvzRw2T9LkuGkj4zFgFk0bauXfGEXUYEIbQdlsVr2YZWGt+uV+Z0Th0GD0n8uqJ/W1xjqJToZdQzboNFfHigKTP8RgY7jxK6cakTR+Cu9wTFY3Hx0vZ9uILnrH6PWMIb/dTbbhxtpWncg3Kh0mmks1Rvo3GfjgpChz+lYRPH8HWtw7pJfcxhclfUHfijbO59LzFwUzvobankUpF0eyNrterystIY24NCRhPuxUOZUDZYqiMq1P+1/QoD7IGq4uKb22oTn0MofLQ/gA2ioewNPzIK2/bVedv1BLBwi4MW5ZKgIAABAFAABQSwMEFAAICAgAuXMoWgAAAAAAAAAAAAAAAAcAAAB4ZG8uY2ZnvZPfSsMwFMav7VMcct9mczdO2oKruxCsyJgPENvTLpgm5fRU27c3dW43Im4MhEDOgXzfL1/+xIWzla7hHanTziZiHs2imYChMbZLxI65vZXyq4scqcJgVLhGuqGVe6UUaQAAcUuuRWKNXXqoR7CqwUQM5VvYYdEThtqFjStRpEw9xvKwMD2Wkz6IK2fZ+0wTVKrRZkzEPVaqNwyZ18P8+kZAx6Px9tZRo4yAD9T1jo99Gk8MHluEVvEuEY/6lXClqPAGXh9usO6Nooi5EtLvYKL9wsx1QZBvz0b6E8sfss0piJfnLFzfPV2Uyuvniy0OfE62VQYLVy0vAi+W64HRllieQs4VkXb8HxfoUQb5MtSf4eT+uQbB1c8Rf3+TNPgEUEsHCNXaYdMgAQAAagMAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADgAAAH5tZXRhZGF0YS5tZXRhtZJNS8NAEIbv/RXrgiexsZ5ENikxm0iVptWkeCglrGbQpclu2N2U7r83H3701ECht2eYl3nm8JLpvizQDpTmUrh4Mr7BCMSHzLn4dPEqja7vMNKGiZwVUoCLLWiMpt6IlGBYzgzzRggREEZx0C3/TLbnZtqC9cjFOqB+6q/feXVPua4KZmNWwmbjEacN/IZ3rKjhP04bAXqpQdku2W97iXNgOWakYRK8zpbpbBEP2U52hEmSPS0esuXzYxb78/DsIhpG5xVVSlagjJ2zasgxOV3CzNfQ9cvbKKi1kWUDSRq9SbXVDbbFuOqKMd7n8sgHPXbdJM5fZ78BUEsHCCndvfL5AAAA9wIAAFBLAwQUAAgICAC5cyhaAAAAAAAAAAAAAAAADQAAAH5zZWN1cml0eS5zZWPdk0tPwzAQhO/9FSsjkQvEcAM1aQWNinpBPFpxdpMNsbDjyI+S/HvilrSQlAsnxHVmNTv6VhtNaylgg9pwVUIMwWV4EQCWqcp4+eqF1XJ+fhVMJ6PIYOo0t81kBABRpQRPG9BKYMkkxuR2ceNsoTTZanerRdLXEm4qwZr7z3HYefDUWmQb6nNzJTLUD6glN75UZ3iPCaHeoWK2iAmdOWOVpM/L+YvSb4YmzDJ4dKibsM5Uu9HXNXzT7sqZMEig2oeamCjNUoHhmoeVWwtuCtRh7oSYqdK2Zc/Gpyf19RgI3TejR6tFdEfiZyqZ5CU3VjM7gDO0Boy+jvx3VG2gcRJ7lL6rfUCd+4fYaGRZB+WY3x7Tfxz+AlxED1/4AVBLBwiV6n2EHAEAALwDAABQSwECFAAUAAgICAC5cyhauDFuWSoCAAAQBQAACwAAAAAAAAAAAAAAAAAAAAAAX3JlcG9ydC54ZG9QSwECFAAUAAgICAC5cyha1dph0yABAABqAwAABwAAAAAAAAAAAAAAAABjAgAAeGRvLmNmZ1BLAQIUABQACAgIALlzKFop3b3y+QAAAPcCAAAOAAAAAAAAAAAAAAAAALgDAAB+bWV0YWRhdGEubWV0YVBLAQIUABQACAgIALlzKFqV6n2EHAEAALwDAAANAAAAAAAAAAAAAAAAAO0EAAB+c2VjdXJpdHkuc2VjUEsFBgAAAAAEAAQA5QAAAEQGAAAAAA=="))
                    {
                        // -- Created report
                        hackLog.write(getClass().getSimpleName() + "Report Created");
                        repCreated = true;
                    }
                    else
                    {
                        // Failed
                        hackLog.write(getClass().getSimpleName() + "Failed: " + catalog.getFailReason());
                        repCreated = false;
                        errors += (errors.length() > 0 ? "; REP " : "REP ") + catalog.getFailReason();
                    }
                }
            }
            
            // Any piece still missing fails validation with every collected reason in one message.
            if (!dirCreated || !dmdCreated || !repCreated)
            {
                throw new SQLException(errors);
            }
            
            
        }
        catch (SQLException e)
        {
            // Rethrown here so the collected reasons reach the caller instead of being swallowed
            // by the handler below.
            throw e;
        }
        catch (Exception e)
        {
            // Any other exception is only logged, and validate then returns to its caller as if it
            // had succeeded.
            hackLog.write(getClass().getSimpleName() + "exception " + e.getClass().getSimpleName());
            hackLog.write(e);
        }
    
    }
    
    
    
    
    
    
    
    /**
     * Runs the report with the query and returns the output file. It clears the file, gets a
     * reportFileID from makeCall, downloads every chunk, then decodes and appends them in order.
     * An ERROR reply from makeCall is written to the output as its ROWSET XML instead, and a small
     * output whose ROW holds ERROR_CODE is raised as an OracleSaasException.
     */
    public File runReport(final String a_outFileName, final String a_outputType, final String a_query) throws IOException, XMLException, OracleSaasException
    {
        hackLog.write(getClass().getSimpleName() + ".runReport2: ");
        
        hackLog.write(getClass().getSimpleName() + ".runReport2: Validated");
        File l_outputFile = null;
        String l_outputFileName = a_outFileName;
        // With no name given, a temp file is created with the output type as its suffix, for
        // example .xml for the one-argument run.
        if (!StringUtil.isValid(a_outFileName))
        {
            // The temp file path becomes the name used for clearing and writing below.
            l_outputFile = FileUtil.createTempFile("orarepgenquer", "." + a_outputType);
            l_outputFileName = l_outputFile.getAbsolutePath();
        }
        else
        {
            l_outputFile = new File(a_outFileName);
            l_outputFileName = a_outFileName;
        }

        // -- Clear the output file
        FileWriter fileWriter = new FileWriter(l_outputFileName, false);
        // Opening with append false truncates any existing file, so the chunks appended later
        // start from an empty file rather than after old data.
        BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
        bufferWriter.write("");
        bufferWriter.close();

        // makeCall returns null only when the bearer token cannot be built; in that case no chunks
        // are fetched and the output file stays empty.
        hackLog.write(getClass().getSimpleName() + ".runReport2: Output File will be [" + l_outputFileName +  "]");
        
        // -- Make the call to get the reportFileID for this report
        File l_response = this.makeCall(m_reportName, a_outputType, a_query);
        hackLog.write(getClass().getSimpleName() + ".runReport2: Call Made [" +  "]");
        
        if (l_response != null)
        {
            hackLog.write(getClass().getSimpleName() + ": Raw Report Data File (" + (this.preserveFiles ? "available" : "cleared") + ")"
                    + ": " + l_response.getAbsolutePath());
            // The whole reply envelope is read into memory as a string, and the temp file is
            // removed right after, so only the parsed XML is used from here on.
            String l_rawMainResponse = new String(FileUtil.fileToBytes(l_response));  
            l_response.delete();
            hackLog.write(getClass().getSimpleName() + ": " + l_rawMainResponse);
            
            // Parsing gives either the SOAP envelope of a successful run or the ERROR document
            // built by makeErrorResponseFile.
            Configuration l_mainResponse = XMLBuilderUtil.convertToConfig(l_rawMainResponse);
            
            if ("ERROR".equalsIgnoreCase(l_mainResponse.getName()))
            {
                // The ROWSET, holding CODE, MESSAGE and EVALUATION, becomes the whole output file,
                // written as UTF-8.
                FileUtil.writeBytesToFile(new File(l_outputFileName), l_mainResponse.getChild("ROWSET").getXML().toString().getBytes(StandardCharsets.UTF_8));
            }
            else
            {

                // Walks Body, runReportResponse, runReportReturn and reportFileID in the SOAP
                // reply; this ID names the server-side result that the chunk downloads read.
                String l_reportFileId = l_mainResponse.getChild("Body").getChild("runReportResponse").getChild("runReportReturn").getChild("reportFileID").getValue();

                hackLog.write(getClass().getSimpleName() + ": --> " + l_reportFileId);

                // -- Now we have the reportFileId for this connections Report
                // -- We need to call the method downloadReportDataChunk in chunks to pull it all down
                hackLog.write(getClass().getSimpleName() + ": Starting Chunking every [" + m_chunkSize 
                        + "] bytes on [" + l_reportFileId + "]");
                // curSpot is the byte offset of the next chunk, starting at 0 and replaced by the
                // offset each reply returns.
                long curSpot = 0;
                boolean complete = false;

                // Payload files are kept in download order and decoded only after the whole
                // download has finished.
                ArrayList<File> l_chunks = new ArrayList<>();
                // The loop ends on an empty or negative offset, and leaves early by exception if a
                // chunk cannot be fetched.
                while (!complete)
                {
                    hackLog.write(getClass().getSimpleName() + ":  chunk [" + curSpot 
                        + "] for [" + m_chunkSize + "] bytes");

                    // Example: with the default 15728640-byte size, the first call asks from 0; if
                    // that reply's offset is 15728640 the next call asks from there, and a reply
                    // with an empty or negative offset ends the loop.
                    File l_chunk = this.getChunk(l_reportFileId, curSpot);
                    if (l_chunk != null)
                    {
                        // -- We have a chunk
                        String l_offset = "-1";
                        File l_output = null;

                        File l_repOff = null;
                        // The two reply formats tag the payload and the offset differently, so
                        // each version has its own extraction.
                        if (isVersion2)
                        {
                            // The payload and the offset are each copied out of the reply file
                            // into their own temp files.
                            l_output = FileUtil.contentBetween("<reportDataChunk>", "</reportDataChunk>", l_chunk);
                            l_repOff = FileUtil.contentBetween("<reportDataOffset>", "</reportDataOffset>", l_chunk);
                            // This exact trailing text of a v2 reply is stripped from the
                            // extracted offset, leaving only the number, or an empty string on the
                            // last chunk.
                            l_offset = new String(FileUtil.fileToBytes(l_repOff)).replace("</reportDataOffset></downloadReportDataChunkReturn></downloadReportDataChunkResponse></soapenv:Body></soapenv:Envelope>" , "");
                        }
                        else
                        {
                            // Tried first with the ns2 prefix; an empty result means the reply
                            // used the default-namespace form handled in the next branch.
                            l_output = FileUtil.contentBetween("<ns2:reportDataChunk>", "</ns2:reportDataChunk>", l_chunk);
                            // The length check is on the extracted file, so a zero-byte extraction
                            // picks the second format.
                            if (l_output.length()==0)
                            {
                                // The opening tag, including its namespace and content-type
                                // attributes, must match this text exactly for the payload to be
                                // found.
                                l_output = FileUtil.contentBetween("<reportDataChunk xmlns:xmime=\"http://www.w3.org/2005/05/xmlmime\" xmime:contentType=\"application/octet-stream\" xmlns=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">", "</reportDataChunk>", l_chunk);
                                l_repOff = FileUtil.contentBetween("<reportDataOffset", "</reportDataOffset>", l_chunk);
                                // The offset tag can carry attributes, so the extracted tail is
                                // wrapped back into a reportDataOffset element under a data root
                                // and parsed.
                                String offsetXml = "<data><reportDataOffset" + new String(FileUtil.fileToBytes(l_repOff)) + "</reportDataOffset></data>";
                                Configuration cc = XMLBuilderUtil.convertToConfig(offsetXml);
                                // The element's text is the offset; an empty value ends the
                                // download below.
                                l_offset = cc.getChild("reportDataOffset").getValue();
                            }
                            else
                            {
                                // Same approach as the v2 branch, with the ns2 closing text
                                // removed instead.
                                l_repOff = FileUtil.contentBetween("<ns2:reportDataOffset>", "</ns2:reportDataOffset>", l_chunk);
                                l_offset = new String(FileUtil.fileToBytes(l_repOff)).replace("</ns2:reportDataOffset></ns2:downloadReportDataChunkReturn></ns2:downloadReportDataChunkResponse></env:Body></env:Envelope>" , "");
                            }
                        }
                        
                        hackLog.write(getClass().getSimpleName() + ": Report Data Offset = " + l_offset 
                            + "  Chunk size [" + l_output.length() + "]");

                        // An empty offset means the service has no more data, so this chunk is the
                        // last one.
                        if (!StringUtil.isValid(l_offset))
                        {
                            // -- end of chunking
                            FileUtil.delete(l_repOff);
                            FileUtil.delete(l_chunk);
                            
                            // The last payload is kept like the others so the end of the data is
                            // not dropped.
                            l_chunks.add(l_output);
                            complete = true;
                        }
                        else
                        {
                            FileUtil.delete(l_repOff);
                            FileUtil.delete(l_chunk);

                            // -- Store the data here
                            l_chunks.add(l_output);
                            // A non-numeric offset makes parseLong throw NumberFormatException,
                            // which is not caught here and ends runReport.
                            curSpot = Long.parseLong(l_offset);
                            // A negative offset such as -1 is also taken as the end, after this
                            // chunk's payload has been kept.
                            if (curSpot < 0)
                            {
                                // -- all done
                                complete = true;
                            }
                        }
                    }
                    else
                    {
                        // -- the chunk call failed: the data would be cut short
                        throw new OracleSaasException("The report data could not be downloaded from offset " + curSpot);
                    }
                }

                // -- Decode each chunk in order and append it to the output file
                for (File ff : l_chunks)
                {
                    // Each payload is base64 text; decoding and appending in list order rebuilds
                    // the data in the order it was downloaded, and each payload file is removed
                    // once appended.
                    try
                    {
                        hackLog.write(getClass().getSimpleName() + ": Adding file " + ff.getAbsolutePath());
                        // The whole payload file is read into memory and decoded in one step, so
                        // memory use per step is about one chunk.
                        byte[] decoded = Base64Util.decode64(FileUtil.fileToBytes(ff));
                        // -- append chunk here
                        FileUtil.appendBytesToFile(l_outputFile, decoded);
                        FileUtil.delete(ff);
                    }
                    catch (Exception ee)
                    {
                        hackLog.write(ee);
                        hackLog.write(getClass().getSimpleName() + ": error [" + ff.getAbsolutePath() + "]");
                        // Any read, decode or append failure ends the run as an IOException
                        // carrying the original message.
                        throw new IOException(ee.getMessage());
                    }
                }
                hackLog.write(getClass().getSimpleName() + ": Final data combined [" 
                        + l_outputFile + "]" + "(" + l_outputFile.length() + ")");
            }
        }
        
        

        // Only outputs under 1000 bytes are parsed for an error row; larger outputs are returned
        // without this check.
        if (l_outputFile.length()<1000)
        {
            Configuration cc = XMLBuilderUtil.convertToConfig(new String(FileUtil.fileToBytes(l_outputFile)));
            // Only a ROW holding ERROR_CODE throws; the rowset written from makeErrorResponseFile
            // uses CODE instead, so it passes through and is returned as the output file.
            if (cc.hasChild("ROW"))
            {
                if (cc.getChild("ROW").hasChild("ERROR_CODE"))
                {
                    // The exception message is the ERROR_MESSAGE text of that row.
                    throw new OracleSaasException(cc.getChild("ROW").getChild("ERROR_MESSAGE").getValue());
                }
            }
            
        }
        hackLog.write(getClass().getSimpleName() + ": returning response file");
        return l_outputFile;
    }
    
    
    
    
    
    

    
    
    
    
    
    /**
     * Posts the runReport SOAP request and returns the reply as a temp file. Scheme and endpoint
     * path come from the port and isVersion2, auth is a bearer token or basic, and the query is
     * sent in base64 as theQuery. Listed error statuses come back as an ERROR XML file with
     * isErrored set; connection and I/O failures become OracleSaasException; null comes back only
     * when the token cannot be built.
     */
    private File makeCall(final String a_reportPath, final String a_outputType, final String a_query) throws OracleSaasException
    {  
        hackLog.write(getClass().getSimpleName() + ".makeCall: ");
        String l_callUrlString = null;

        hackLog.write(getClass().getSimpleName() + ": ---> " + this.getClass().getSimpleName() 
                + "(v2=" + (isVersion2 ? "yes" : "no") + ")");
        
        if (!m_hostPort.equalsIgnoreCase("443") && StringUtil.isValid(m_hostPort))
        {
            // Use http for any port other than 443
            l_callUrlString = "http://";
        }
        else
        {
            l_callUrlString = "https://";
        }
        // The v2 and non-v2 services sit at different paths on the same host and port.
        if (isVersion2)
        {
            l_callUrlString += (m_hostName + ":" + m_hostPort + "/xmlpserver/services/v2/ReportService");
        }
        else
        {
            l_callUrlString += (m_hostName + ":" + m_hostPort + "/xmlpserver/services/ExternalReportWSSService");
        }
        
        HttpURLConnection l_conn = null;
        try
        {
            URL l_callUrl = new URL(l_callUrlString);
            hackLog.write(getClass().getSimpleName() + ".makeCall: [" + l_callUrl + "]");
            
            // Setup errors are printed and ignored, so the call goes on with the trust settings
            // already in place.
            if (m_trustAllCerts)
            {
                try 
                {
                    OracleTrustAll.setupTrustAll();
                } 
                catch (NoSuchAlgorithmException e) 
                {
                    e.printStackTrace();
                }
                catch (KeyManagementException e) 
                {
                    e.printStackTrace();
                }
            }
            
        
            // Opening only creates the connection object; the request is sent when the output
            // stream is written below.
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            hackLog.write(getClass().getSimpleName() + ".makeCall: ---> " + l_conn.getURL().toString());
            // The SOAP 1.2 content type is the default; v2 replaces it below with the SOAP 1.1
            // text/xml type, since setRequestProperty overwrites an earlier value of the same
            // header.
            l_conn.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            // setFollowRedirects is static, so it changes redirect handling for every
            // HttpURLConnection in the JVM, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // Ten minutes (10 × 60 × 1000 = 600000 ms) to establish the connection; no read
            // timeout is set, so waiting for the reply has no limit.
            l_conn.setConnectTimeout(10*60*1000);
            l_conn.setRequestProperty("Connection", "Keep-Alive");
            l_conn.setRequestProperty("Keep-Alive", "header");
            
            if (isVersion2)
            {
                l_conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                // Overwrites the SOAP 1.2 type set above, and the empty SOAPAction header goes
                // with the SOAP 1.1 envelope.
                l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                l_conn.setRequestProperty("SOAPAction", "");
                
            }
            
            


            // Certificate auth is used only for non-v2 calls with a public certificate; every v2
            // call takes the basic branch and also carries user and password inside the envelope.
            if (StringUtil.isValid(this.pubCert) && !isVersion2)
            {
                hackLog.write("  ===> makeCall : Certificate Auth");

                JWTGenerator generator = new JWTGenerator();
                String tokenString = null;
                try
                {
                    // The private certificate, public certificate and fingerprint are stored as
                    // base64 and decoded here; the fixed first argument, the username and certUUID
                    // go in as given.
                    tokenString = generator.generateToken(
                            "FenveNex", 
                            this.m_username,
                            Base64Util.decode64(this.privCert), 
                            Base64Util.decode64(this.pubCert),
                            this.certUUID, 
                            Base64Util.decode64(this.fingerprint));
                } 
                catch (Exception e) 
                {
                    hackLog.write(e);
                    // A token failure is logged and null is returned before any request is sent.
                    return null;
                }
                l_conn.setRequestProperty("Authorization", "Bearer " + tokenString);
            }
            else 
            {
                
                // The basic value is base64 of user:password in UTF-8; for example user u with
                // password p gives the header value "basic dTpw".
                String authenticationDetails = this.m_username + ":" + this.m_password;
                byte[] authBytes = authenticationDetails.getBytes("UTF-8");
                String auth = new String(Base64Util.encode64(authBytes));
                l_conn.setRequestProperty("Authorization", "basic " + auth);
            }
            hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
            
            // -- Create the request
            String readyQuery = a_query;
            // Text that isBase64 accepts is sent unchanged; anything else is encoded first, so the
            // parameter carries base64.
            if (!Base64Util.isBase64(a_query))
            {
                readyQuery = Base64Util.encode64(a_query);
            }

            String l_request = null;
            
            if (isVersion2)
            {
                // The v2 request places the parameters before reportAbsolutePath and sends
                // credentials in userID and password; the <<parameters>>, <<username> and
                // <<password> markers are filled in further down.
                l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n"
                        + "   <soapenv:Header/>\n"
                        + "   <soapenv:Body>\n"
                        + "      <v2:runReport>\n"
                        + "         <v2:reportRequest>\n";

                // An empty output type leaves the attributeFormat element out of the request.
                if (StringUtil.isValid(a_outputType))
                {
                    l_request += "            <v2:attributeFormat>" + a_outputType + "</v2:attributeFormat>\n";                
                }

                l_request += "            <v2:attributeLocale></v2:attributeLocale>\n"
                        + "            <v2:attributeTemplate></v2:attributeTemplate>\n"
    
                        + "<<parameters>>"
                        + "            <v2:reportAbsolutePath>" + a_reportPath + "</v2:reportAbsolutePath>\n"
                        + "            <v2:sizeOfDataChunkDownload>0</v2:sizeOfDataChunkDownload>\n"
                        + "         </v2:reportRequest>\n"
                        + "         <v2:userID><<username></v2:userID>\n"
                        + "         <v2:password><<password></v2:password>\n"
                        + "      </v2:runReport>\n"
                        + "   </soapenv:Body>\n"
                        + "</soapenv:Envelope>";  

                // Exactly one parameter, theQuery, is sent, holding the base64 query text.
                String l_paramString = "            <v2:parameterNameValues>\n"
                        + "               <v2:listOfParamNameValues>\n";


                l_paramString += "       <v2:item>\n"
                        + "                  <v2:name>theQuery</v2:name>\n"
                        + "                  <v2:values>\n"
                        + "                     <v2:item>" + readyQuery + "</v2:item>\n"
                        + "                  </v2:values>\n"
                        + "       </v2:item>\n";
                l_paramString += "               </v2:listOfParamNameValues>\n"
                        + "            </v2:parameterNameValues>\n";
                        
                l_request = l_request.replace("<<parameters>>", l_paramString);
                        
            }
            else
            {
                // The non-v2 envelope uses the SOAP 1.2 namespace, puts the parameters after
                // sizeOfDataChunkDownload and holds no credentials.
                l_request = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n"
                        + "   <soap:Header/>\n"
                        + "   <soap:Body>\n"
                        + "      <pub:runReport>\n"
                        + "         <pub:reportRequest>\n"; 

                if (StringUtil.isValid(a_outputType))
                {
                    l_request += "            <pub:attributeFormat>" + a_outputType + "</pub:attributeFormat>\n";                
                }

                l_request += "            <pub:attributeLocale></pub:attributeLocale>\n"
                        + "            <pub:attributeTemplate></pub:attributeTemplate>\n"
                        + "            <pub:reportAbsolutePath>" + a_reportPath + "</pub:reportAbsolutePath>\n"
                        + "            <pub:sizeOfDataChunkDownload>0</pub:sizeOfDataChunkDownload>\n"
                        + "<<parameters>>"
                        + "         </pub:reportRequest>\n"
                        + "         <pub:appParams>?</pub:appParams>\n"
                        + "      </pub:runReport>\n"
                        + "   </soap:Body>\n"
                        + "</soap:Envelope>";  

                String l_paramString = "            <pub:parameterNameValues>\n";
            
                l_paramString += "               <pub:item>\n"
                        + "                  <pub:name>theQuery</pub:name>\n"
                        + "                  <pub:values>\n"
                        + "                     <pub:item>" + readyQuery + "</pub:item>\n"
                        + "                  </pub:values>\n"
                        + "               </pub:item>\n";
                
                l_paramString += "            </pub:parameterNameValues>\n";
                        
                // Only the parameter marker exists in this envelope, so the later username and
                // password replacements leave it unchanged.
                l_request = l_request.replace("<<parameters>>", l_paramString);
            }

            
            // Logged before the credentials are filled in, so the password does not appear in this
            // log line.
            hackLog.write(getClass().getSimpleName() + ": " + l_request);
            // -- replace parameters
            
            l_request = l_request.replace("<<username>", m_username);
            // The password is XML-escaped so characters such as < or & keep the envelope well
            // formed.
            l_request = l_request.replace("<<password>", Exceptions.escapeXml(m_password));

            // -- make the request
            OutputStream out = l_conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();
            
            // -- handle response
            int l_responseCode = l_conn.getResponseCode();
            
            
            
            
            InputStream es = null;
            File ff = null;
            
            String errorReason = "";
            
            try
            {
                // getErrorStream gives a stream only when the server sent a body with an error
                // status, so this parse runs for failed calls and is skipped otherwise.
                es = l_conn.getErrorStream();
                if (es != null)
                {
                    
                    ff = getFileFromInputStream(es);
                    es.close();
                
                // -- the error body is expected to be gzip compressed
                byte[] errorResponse = FileUtil.fileToBytes(ff);
                
                
                // The error body is read as gzip; a body that is not gzip throws and falls through
                // to the generic reason below.
                InputStream is = new GZIPInputStream(new ByteArrayInputStream(errorResponse));
                
                
                

                // Reads 1024 bytes at a time, copies exactly the bytes read and appends them as
                // text, building the whole fault document as one string.
                byte[] buffer = new byte[1024];
                
                String errorBody = "";
                while(true)
                {
                    int read = is.read(buffer, 0, buffer.length);
                    if (read==-1)
                    {
                        break;
                    }
                    
                    byte[] nb = new byte[read];
                    int xx = 0;
                    while (xx < nb.length)
                    {
                        nb[xx] = buffer[xx];
                        xx++;
                    }
                    
                    String ins = new String(nb);
                    errorBody += ins;
                }
                
                // The parsed fault is used only to pull out a short reason; nothing else in it is
                // kept.
                Configuration cc = XMLBuilderUtil.convertToConfig(errorBody);
                
                // The reason text is found under body, Fault, Reason and Text.
                errorReason = cc.getChild("body").getChild("Fault").getChild("Reason").getChild("Text").getValue();
                
                if (StringUtil.isValid(errorReason))
                {
                    // Keeps only the text after the last colon, then swaps report wording for data
                    // wording; for example "Fault: Report path invalid" becomes "Data path
                    // invalid", and with no colon lastIndexOf gives -1 so the whole text is kept.
                    int last = errorReason.lastIndexOf(":");
                    errorReason = errorReason.substring(last + 1);
                    // Plural forms are replaced before singular ones, so "reports" becomes "data"
                    // rather than "datas".
                    errorReason = errorReason.replace("reports", "data");
                    errorReason = errorReason.replace("report", "data");
                    errorReason = errorReason.replace("Reports", "Data");
                    errorReason = errorReason.replace("Report", "Data");
                    errorReason = errorReason.replace("REPORTS", "DATA");
                    errorReason = errorReason.replace("REPORT", "DATA");

                    errorReason = errorReason.trim();
                  
                }
                
                }
            }
            catch (Exception e)
            {
                // Any failure while reading or parsing the fault replaces the reason with this
                // generic message about password or certificate.
                errorReason = "Undefined rejection from Oracle Fusion for this request. Password or Certificate incorrect?";
            }
            finally 
            {
                // The temp copy of the error body is removed whether or not parsing worked.
                FileUtil.delete(ff);
            }
            
            // -- regular response message
            String l_responseMess = l_conn.getResponseMessage();

            hackLog.write(getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode() + "; connection response: " + l_conn.getResponseMessage());


            // Cleared before the status checks so a success after an earlier failure does not
            // leave the flag set.
            isErrored = false;

            // Each listed status returns an error file holding the parsed fault reason when there
            // is one, otherwise fixed text for that status.
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    // An error file is returned instead of an exception, so runReport writes the
                    // error rowset into its output.
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The request is incorrectly formatted.\n"
                        + "A parameter is invalid or incorrectly formatted.\n"
                        + "Fulfilling this request exceeds the Oracle-defined limit for this tenancy for this resource type."
                        + "A required parameter is missing.\n"
                        + "Fulfilling this request exceeds the administrator-defined quota for this compartment for this resource.\n"
                        + "A resource specified in the body of the request was not found, or you do not have authorization to access that resource.");
            }

            // Same pattern as 400: the parsed reason wins over the fixed text whenever it is
            // non-empty.
            if (l_responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The required authentication "
                            + "information was not provided or was incorrect.\n"
                            + "There are other reasons why this error code is generated. ");
            }

            if (l_responseCode == HttpURLConnection.HTTP_PAYMENT_REQUIRED)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "This operation requires opt-in before it may be called.");
            }

            if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "A resource specified via the URI (path or query parameters) of the request was not found, or you do not have authorization to access that resource.\n"
                            + "There is no operation supported at the URI path and HTTP method you specified in the request.");
            }

            if (l_responseCode == HttpURLConnection.HTTP_BAD_METHOD)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The target resource does not support the HTTP method.");
            }
            if (l_responseCode == HttpURLConnection.HTTP_CONFLICT)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The requested state for the resource conflicts with its current state.\n"
                            + "The provided retry token was used in an earlier request that resulted in a system update, but a subsequent operation invalidated the token. This can happen, for example, in cases where an entity created with the same token has since been deleted. If the system state change that is associated with this request should be performed again, retry it using a different token.\n"
                            + "You do not have authorization to perform this request, or the resource you are attempting to create already exists. This error code is returned only from create operations, where it is returned instead of the more general NotAuthorizedOrNotFound error code.");
            }

            if (l_responseCode == HttpURLConnection.HTTP_PRECON_FAILED)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The ETag specified in the request does not match the ETag for the resource.");
            }
            // HttpURLConnection has no named constant for 429, so the number is used directly.
            if (l_responseCode == 429)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "You have issued too many requests to the Oracle Cloud Infrastructure APIs in too short of an amount of time.");
            }
            if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "Something went wrong on the Cloud Host");
            }
            if (l_responseCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The HTTP request target does not recognize the HTTP method.");
            }
            
            if (l_responseCode == HttpURLConnection.HTTP_UNAVAILABLE)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                isErrored = true;

                if (StringUtil.isValid(errorReason))
                {
                    return makeErrorResponseFile(l_responseCode, l_responseMess, errorReason);
                }
                return makeErrorResponseFile(l_responseCode, l_responseMess, "The service is currently unavailable.");
            }
            
            
            
            // -- Good response
            InputStream l_responseIn = l_conn.getInputStream();
            // Statuses not listed above, such as 403, reach getInputStream, which throws
            // IOException for error codes and so surfaces as OracleSaasException below; a
            // gzip-encoded reply is unwrapped before it is saved.
            if ("gzip".equalsIgnoreCase(l_conn.getContentEncoding()))
            {
                l_responseIn = new GZIPInputStream(l_responseIn);
            }
            
            // -- This is the SOAP response envelope holding the reportFileID
            return getBytesFromInputStream(l_responseIn);
        }
        catch (MalformedURLException ex)
        {
            ex.printStackTrace();
            // These failures, including a malformed URL from a bad host value, are printed and
            // rethrown as OracleSaasException with the cause kept.
            throw new OracleSaasException (ex.getMessage(), ex);
        }
        catch (ProtocolException ex)
        {
            ex.printStackTrace();
            throw new OracleSaasException (ex.getMessage(), ex);
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            throw new OracleSaasException (ex.getMessage(), ex);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            throw new OracleSaasException (ex.getMessage(), ex);
        }
        finally 
        {
            // Runs on every exit path, including the error-file returns and the null return after
            // a token failure.
            if (l_conn != null)
            {
                l_conn.disconnect();
            }
        }
    } 
    
    
    
    
    
    
    
    /**
     * Copies the stream into a new temp file created with the fileutil prefix.
     */
    private static File getFileFromInputStream(InputStream is) throws IOException
    {
        File l_temp = FileUtil.createTempFile("fileutil", "dat");
        return getFileFromInputStream(is, l_temp);
    }  
    
    /**
     * Same copy into a temp file whose prefix and suffix the caller chooses.
     */
    public static File getFileFromInputStream(InputStream is, String prefix, String suffix) throws IOException
    {
        File l_temp = FileUtil.createTempFile(prefix, suffix);
        return getFileFromInputStream(is, l_temp);
    }  

    /**
     * Copies the stream to the given file in 8192-byte reads until end of stream, then closes the
     * file and returns it; the input stream is left for the caller to close.
     */
    private static File getFileFromInputStream(InputStream is, File l_temp) throws IOException
    {
        FileOutputStream l_tfos = new FileOutputStream(l_temp);
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) 
        {
            final byte[] buffer = new byte[8192];
            int len = is.read(buffer);
            while (len != -1) 
            {
                l_tfos.write(buffer, 0, len);
                len = is.read(buffer);
            }
            l_tfos.close();
            return l_temp;
        }
    }

 
    
    
    
    
    /**
     * Builds the document runReport recognises by its ERROR root: ROWSET, ROW, then CODE, MESSAGE
     * and EVALUATION; for example 401 with message Unauthorized and no parsed reason gives CODE
     * 401, MESSAGE Unauthorized and the fixed authentication text.
     */
    private File makeErrorResponseFile(int errorCode, String errorMessage, String evaluation) throws IOException 
    {
        File answer = FileUtil.createTempFile("error", ".xml");
        String content = "<ERROR><ROWSET><ROW><CODE>" + errorCode + "</CODE><MESSAGE>" + errorMessage.trim() + "</MESSAGE><EVALUATION>" + evaluation + "</EVALUATION></ROW></ROWSET></ERROR>";
        FileUtil.writeBytesToFile(answer, content.getBytes(StandardCharsets.UTF_8));
        return answer;
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Downloads one chunk of report data starting at a_startFrom, asking for m_chunkSize bytes,
     * and returns the SOAP reply as a temp file. Endpoint, headers and auth follow the same rules
     * as makeCall. Status 400, 404 or 500, a token failure and any I/O failure all return null,
     * which runReport treats as a failed download.
     */
    private File getChunk(final String a_fileId, final long a_startFrom)
    {    
        hackLog.write(getClass().getSimpleName() + ": ---> " + this.getClass().getSimpleName() 
                + "(v2=" + (isVersion2 ? "yes" : "no") + ")");
        String l_callUrlString = null;
        
        // Same scheme rule as makeCall: https for port 443, http for any other port.
        if (!this.m_hostPort.equalsIgnoreCase("443") && StringUtil.isValid(this.m_hostPort))
        {
            // Use http for any port other than 443
            l_callUrlString = "http://";
        }
        else
        {
            l_callUrlString = "https://";
        }

        // The chunk request must go to the same service that ran the report, so the path choice
        // matches makeCall.
        if (isVersion2)
        {
            l_callUrlString += (m_hostName + ":" + m_hostPort + "/xmlpserver/services/v2/ReportService");
        }
        else
        {
            l_callUrlString += (m_hostName + ":" + m_hostPort + "/xmlpserver/services/ExternalReportWSSService");
        }
        
        HttpURLConnection l_conn = null;
        try
        {
            URL l_callUrl = new URL(l_callUrlString);
        
            if (this.m_trustAllCerts)
            {
                try 
                {
                    OracleTrustAll.setupTrustAll();
                } 
                catch (NoSuchAlgorithmException e) 
                {
                    e.printStackTrace();
                }
                catch (KeyManagementException e) 
                {
                    e.printStackTrace();
                }
            }
            
            
            l_conn = (HttpURLConnection) l_callUrl.openConnection();
            
            hackLog.write(getClass().getSimpleName() + ": ---> " + l_conn.getURL().toString());
            
            l_conn.setRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
            l_conn.setDoOutput(true);
            l_conn.setDoInput(true);
            l_conn.setUseCaches(false);
            HttpURLConnection.setFollowRedirects(true);
            l_conn.setAllowUserInteraction(false);
            l_conn.setRequestMethod("POST");
            // Zero means no connect timeout at all, unlike the ten minutes makeCall allows.
            l_conn.setConnectTimeout(0);

            
            if (isVersion2)
            {
                l_conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                l_conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
                l_conn.setRequestProperty("SOAPAction", "");
       
            }
            
            
            // The same certificate rule as makeCall, so a run that started with a bearer token
            // downloads its chunks with one too.
            if (StringUtil.isValid(this.pubCert) && !isVersion2)
            {
                hackLog.write("  ===> get chunk : Certificate Auth");

                JWTGenerator generator = new JWTGenerator();
                String tokenString = null;
                try
                {
                    tokenString = generator.generateToken(
                            "FenveNex", 
                            this.m_username,
                            Base64Util.decode64(this.privCert), 
                            Base64Util.decode64(this.pubCert),
                            this.certUUID, 
                            Base64Util.decode64(this.fingerprint));
                } 
                catch (Exception e) 
                {
                    hackLog.write(e);
                    // A token failure returns null, which runReport turns into an
                    // OracleSaasException for this offset.
                    return null;
                }
                l_conn.setRequestProperty("Authorization", "Bearer " + tokenString);
            }
            else 
            {
                
                // Same basic value as in makeCall, base64 of user:password in UTF-8.
                String authenticationDetails = this.m_username + ":" + this.m_password;
                byte[] authBytes = authenticationDetails.getBytes("UTF-8");
                String auth = new String(Base64Util.encode64(authBytes));
                l_conn.setRequestProperty("Authorization", "basic " + auth);
            }
            
            
            
            hackLog.write(getClass().getSimpleName() + ": ---> Basic Authorization Setup");
            
            
            // -- Create the request
            String l_request = null;
            
            // The v2 request carries user and password inside its body; the non-v2 form relies on
            // the Authorization header alone.
            if (isVersion2)
            {
                l_request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\">\n"
                        + "   <soapenv:Header/>\n"
                        + "   <soapenv:Body>\n"
                        + "      <v2:downloadReportDataChunk>\n"
                        + "         <v2:fileID>" + a_fileId + "</v2:fileID>\n"
                        + "         <v2:beginIdx>" + a_startFrom + "</v2:beginIdx>\n"
                        + "         <v2:size>" + m_chunkSize + "</v2:size>\n"
                        + "         <v2:userID>" + m_username + "</v2:userID>\n"
                        + "         <v2:password><<password></v2:password>\n"
                        + "      </v2:downloadReportDataChunk>\n"
                        + "   </soapenv:Body>\n"
                        + "</soapenv:Envelope>";
            }
            else
            {            
                // The offset goes in beginIdx and the byte count in size; for the first chunk with
                // default settings these are 0 and 15728640.
                l_request = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\">\n"
                        + "   <soap:Header/>\n"
                        + "   <soap:Body>\n"
                        + "      <pub:downloadReportDataChunk>\n"
                        + "         <pub:fileID>" + a_fileId + "</pub:fileID>\n"
                        + "         <pub:beginIdx>" + a_startFrom + "</pub:beginIdx>\n"
                        + "         <pub:size>" + this.m_chunkSize + "</pub:size>\n"
                        + "      </pub:downloadReportDataChunk>\n"
                        + "   </soap:Body>\n"
                        + "</soap:Envelope>";
            }
            
            hackLog.write(getClass().getSimpleName() + ": " + l_request);
            // -- the password is filled in after logging so it never reaches the log
            if (isVersion2)
            {
                l_request = l_request.replace("<<password>", Exceptions.escapeXml(m_password));
            }
            
            // -- make the request
            OutputStream out = l_conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(out);
            writer.write(l_request);
            writer.close();
            out.close();

            
            // -- handle response
            int l_responseCode = l_conn.getResponseCode();
            String l_responseMess = l_conn.getResponseMessage();

            hackLog.write(getClass().getSimpleName() + ": connection status: " + l_conn.getResponseCode() + "; connection response: " + l_conn.getResponseMessage());

            // Only 400, 404 and 500 are checked here; other error statuses make getInputStream
            // throw, and the IOException handler turns that into null as well.
            if (l_responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            }

            if (l_responseCode == HttpURLConnection.HTTP_NOT_FOUND)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            }


            if (l_responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            {
                hackLog.write(getClass().getSimpleName() + ": Error: {" + l_responseCode + "} [" + l_responseMess + "]");
                return null;
            }
            
            
            // -- Good response
            InputStream l_responseIn = l_conn.getInputStream();
            // A gzip reply, which the v2 request allows, is unwrapped before saving so the chunk
            // file holds plain XML.
            if ("gzip".equalsIgnoreCase(l_conn.getContentEncoding()))
            {
                l_responseIn = new GZIPInputStream(l_responseIn);
            }
            
            // -- This is the SOAP response envelope with a payload of the requested data chunk
            return getBytesFromInputStream(l_responseIn);
        }
        catch (MalformedURLException ex)
        {
            // Each failure is printed and reported as null, so runReport sees every download
            // problem the same way.
            ex.printStackTrace();
            return null;
        }
        catch (ProtocolException ex)
        {
            ex.printStackTrace();
            return null;
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            return null;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        }
        finally 
        {
            if (l_conn != null)
            {
                l_conn.disconnect();
            }
        }
    }
    
    
    
    
    
    
    
    
    
    
    /**
     * Saves a stream to a new temp file and returns it; the stream is read to its end but not
     * closed here.
     */
    private static File getBytesFromInputStream(InputStream is) throws IOException
    {
        File l_temp = FileUtil.createTempFile("resp", "bin");
        // The reserved file is deleted first because Files.copy without REPLACE_EXISTING fails
        // when the target exists; creating it only picks a unique name.
        FileUtil.delete(l_temp);
        Files.copy(is, Paths.get(l_temp.getAbsolutePath()));
        return l_temp;
    }
}
