package com.seldetra.fusion.bip;

import com.lorrevex.cloudjdbc.coreutil.JWTGenerator;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.NoPrompt;
import com.seldetra.core.util.Base64s;
import com.seldetra.fusion.account.FusionAccount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * The SOAP calls to BI Publisher on one pod ({@code https://<host>/xmlpserver/services/...}).
 *
 * <p>Reports run on {@code ExternalReportWSSService} (SOAP 1.2), which reads who is calling from
 * the {@code Authorization} header: a bearer token when the client has one (a JWT made from the
 * account's certificate, or an OAuth token), else the user and password. The catalog is changed
 * through {@code v2/CatalogService} (SOAP 1.1), which reads the user and password from the body
 * only. Every call answers a {@link BiResponse}, faults included (Fusion sends those gzip
 * compressed); an IOException means no answer came at all.
 */
public class BiCatalogClient {

    private static final Logger LOG = FdbcLog.of(BiCatalogClient.class);

    static final String REPORT_SERVICE = "/xmlpserver/services/ExternalReportWSSService";
    static final String CATALOG_SERVICE = "/xmlpserver/services/v2/CatalogService";

    private static final String SOAP12 = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:pub=\"http://xmlns.oracle.com/oxp/service/PublicReportService\"><soap:Header/><soap:Body>";
    private static final String SOAP11 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:v2=\"http://xmlns.oracle.com/oxp/service/v2\"><soapenv:Header/><soapenv:Body>";

    private final String host;
    private final String user;
    private final String password;
    private final FusionAccount account;
    /**
     * Volatile, so a bearer set through useBearer on one thread is seen by calls running on
     * others.
     */
    private volatile Supplier<String> bearer;

    /**
     * @param account the pod's certificate account, or null to sign in with the password (or a
     *                bearer given later through {@link #useBearer})
     */
    public BiCatalogClient(String host, String user, String password, FusionAccount account) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.account = account;
    }

    /** Signs the report calls in with the token this gives, asked for afresh on every call. */
    public void useBearer(Supplier<String> bearer) {
        this.bearer = bearer;
    }

    /** True when the report calls carry a token (certificate or OAuth) rather than the password. */
    public boolean usesToken() {
        return account != null || bearer != null;
    }

    /** Runs a report with the SQL, base-64 encoded, as its {@code theQuery} parameter. */
    public BiResponse runQuery(String reportPath, String sql, String format) throws IOException {
        // The SQL is sent as base-64 of its UTF-8 bytes, so none of its characters needs XML
        // escaping in the envelope.
        String query = Base64.getEncoder().encodeToString(sql.getBytes(StandardCharsets.UTF_8));
        // A data chunk size of 0 has the output kept on the server and named by a reportFileID.
        return post(REPORT_SERVICE, SOAP12 + "<pub:runReport><pub:reportRequest>"
                + "<pub:attributeFormat>" + escape(format) + "</pub:attributeFormat>"
                + "<pub:attributeLocale></pub:attributeLocale><pub:attributeTemplate></pub:attributeTemplate>"
                + "<pub:reportAbsolutePath>" + escape(reportPath) + "</pub:reportAbsolutePath>"
                + "<pub:sizeOfDataChunkDownload>0</pub:sizeOfDataChunkDownload>"
                + "<pub:parameterNameValues><pub:item><pub:name>theQuery</pub:name>"
                + "<pub:values><pub:item>" + query + "</pub:item></pub:values></pub:item></pub:parameterNameValues>"
                + "</pub:reportRequest><pub:appParams>?</pub:appParams></pub:runReport></soap:Body></soap:Envelope>");
    }

    /** One chunk of a report's output kept under {@code fileId}, from byte {@code begin}. */
    public BiResponse downloadReportDataChunk(String fileId, long begin, long size) throws IOException {
        // fileId is the reportFileID answered by a runQuery with a chunk size of 0. begin and size
        // are written as plain numbers.
        return post(REPORT_SERVICE, SOAP12 + "<pub:downloadReportDataChunk>"
                + "<pub:fileID>" + escape(fileId) + "</pub:fileID><pub:beginIdx>" + begin + "</pub:beginIdx>"
                + "<pub:size>" + size + "</pub:size></pub:downloadReportDataChunk></soap:Body></soap:Envelope>");
    }

    /** Creates a catalog folder. */
    public BiResponse createFolder(String folderPath) throws IOException {
        return catalog("createFolder", "<v2:folderAbsolutePath>" + escape(folderPath) + "</v2:folderAbsolutePath>");
    }

    /** Uploads a catalog object (a zipped data model or report, base-64) to a path. */
    public BiResponse uploadObject(String objectPath, String objectType, String zippedBase64) throws IOException {
        return catalog("uploadObject", "<v2:reportObjectAbsolutePathURL>" + escape(objectPath) + "</v2:reportObjectAbsolutePathURL>"
                + "<v2:objectType>" + escape(objectType) + "</v2:objectType>"
                + "<v2:objectZippedData>" + zippedBase64 + "</v2:objectZippedData>");
    }

    /** A catalog call: the user goes with a password or not at all, as a token cannot go in the body. */
    private BiResponse catalog(String operation, String fields) throws IOException {
        // A null or empty password sends both the user id and password elements empty.
        String userId = password == null || password.isEmpty() ? "" : user;
        return post(CATALOG_SERVICE, SOAP11 + "<v2:" + operation + ">" + fields
                + "<v2:userID>" + escape(userId) + "</v2:userID><v2:password>" + escape(password) + "</v2:password>"
                + "</v2:" + operation + "></soapenv:Body></soapenv:Envelope>");
    }

    private BiResponse post(String service, String envelope) throws IOException {
        // Only the catalog service is SOAP 1.1. It takes text/xml with a SOAPAction header and
        // never gets an Authorization header.
        boolean v2 = service.equals(CATALOG_SERVICE);
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + service).openConnection();
        try {
            NoPrompt.on(c);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(60_000);
            c.setRequestProperty("Content-Type", v2 ? "text/xml;charset=UTF-8" : "application/soap+xml;charset=UTF-8");
            if (v2) {
                c.setRequestProperty("SOAPAction", "");
                // gzip is asked for only here, but readAll unzips a compressed body from either
                // service.
                c.setRequestProperty("Accept-Encoding", "gzip");
            }
            String authorization = v2 ? null : authorization();
            // A bearer supplier that answered null leaves the report call with no Authorization
            // header; the password is not sent in its place.
            if (authorization != null) {
                c.setRequestProperty("Authorization", authorization);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Faults come with 4xx or 5xx statuses, whose body is on the error stream. It is still
            // returned as a BiResponse so the fault can be read.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            LOG.log(Level.FINE, "{0} on {1}: HTTP {2}", new Object[]{service, host, status});
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new BiResponse(status, new String(body, StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /** The header the report service reads the caller from, or null when a token was wanted and none came. */
    private String authorization() throws IOException {
        // A certificate account takes precedence; with one, neither a bearer nor the password is
        // sent.
        if (account != null) {
            // A fresh token for every call: each lives an hour. The licence service sends the key,
            // the certificate and the fingerprint base-64 encoded.
            return "Bearer " + new JWTGenerator().generateToken("FenveNex", user, decoded(account.privateCert()),
                    decoded(account.publicCert()), account.certUuid(), decoded(account.fingerprint()));
        }
        // Read once, so a concurrent useBearer cannot swap it between the check and the call.
        Supplier<String> b = bearer;
        if (b != null) {
            String token = b.get();
            return token == null ? null : "Bearer " + token;
        }
        // A null password is sent as empty, so the pair is "user:" before encoding.
        String pair = user + ":" + (password == null ? "" : password);
        return "basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
    }

    /** The body, unzipped when it came gzip compressed, as Fusion sends its faults. */
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] bytes;
        try (InputStream from = in) {
            bytes = from.readAllBytes();
        }
        // 0x1f 0x8b are the gzip magic bytes. The body itself is checked instead of the
        // Content-Encoding header, and a body shorter than two bytes is never taken as gzip.
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b) {
            try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                return gzip.readAllBytes();
            }
        }
        return bytes;
    }

    /** PEM as it is, other text base-64 decoded when it can be. */
    private static String decoded(String text) {
        // Text holding a PEM header is kept as it is. Anything else is MIME base-64 decoded, and
        // left unchanged when the decoder gives null.
        byte[] bytes = text == null || text.contains("-----BEGIN") ? null : Base64s.decodeMimeBytes(text);
        return bytes == null ? text : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        // Only &, < and > are escaped, for the element content this is used in. Null becomes
        // empty, so an absent value is sent as an empty element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
