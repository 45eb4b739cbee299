package standin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.json.Json;
import javax.json.JsonObject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Oracle BI Publisher on a Fusion pod, as both drivers call it:
 * <ul>
 * <li>{@code /xmlpserver/services/ExternalReportWSSService}, SOAP 1.2: runReport, downloadReportDataChunk,
 * getFolderContents; the user comes from the {@code Authorization} header (basic, or a bearer token: an OAuth
 * token or a certificate JWT, see {@link #bearerUser}); replies in the {@code ns2:} prefixed form.</li>
 * <li>{@code /xmlpserver/services/v2/ReportService} (runReport, downloadReportDataChunk) and
 * {@code /xmlpserver/services/v2/CatalogService} (createFolder, uploadObject, deleteObject, objectExist,
 * downloadObject, getObject, createObject, getFolderContents), SOAP 1.1; the user comes from the
 * {@code userID}/{@code password} fields of the body only, as on a real pod; replies un-prefixed.</li>
 * </ul>
 * Each pod (host name) has its own in-memory catalog holding {@code /Custom}; uploaded objects are kept as sent.
 * A report runs once it is in the catalog: its {@code theQuery} parameter is base64 SQL, run by
 * {@link FusionDatabase}; the output comes inline ({@code reportBytes}) when sizeOfDataChunkDownload is -1, else
 * through a {@code reportFileID} read with downloadReportDataChunk. Faults are HTTP 500, gzip-compressed
 * ({@code Content-Encoding: gzip}), in the pod's wording: a missing or untrusted user "UserID is null or empty",
 * a wrong password "Invalid username or Password", a catalog change without the right "Security violation",
 * running a report that is missing "does not have permission to run the report", reading a missing object
 * "not found", creating an existing folder "already exists".
 */
final class BiPublisher {

    private static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    private static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String PUB = "http://xmlns.oracle.com/oxp/service/PublicReportService";
    private static final String V2 = "http://xmlns.oracle.com/oxp/service/v2";
    private static final Set<String> V1_OPS = Set.of("runReport", "downloadReportDataChunk", "getFolderContents");
    private static final Set<String> REPORT_OPS = Set.of("runReport", "downloadReportDataChunk");
    private static final Set<String> CATALOG_OPS = Set.of("createFolder", "uploadObject", "deleteObject",
            "objectExist", "downloadObject", "getObject", "createObject", "getFolderContents");
    private static final Set<String> WRITES = Set.of("createFolder", "uploadObject", "deleteObject", "createObject");

    /** A catalog object: "Folder" or the type it was uploaded as (xdoz, xdmz, ...), its data as sent. */
    private record Item(String type, String data, String owner, Instant created) { }

    /** A SOAP fault to answer. */
    private static final class Fault extends Exception {
        Fault(String text) {
            super(text);
        }
    }

    private final FusionDatabase db;
    private final Map<String, Map<String, Item>> catalogs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> outputs = new ConcurrentHashMap<>();

    private final SignIn signIn;
    private final Path registrations;

    /** @param registrations the directory of the certificates registered on each pod, one directory per host */
    BiPublisher(FusionDatabase db, SignIn signIn, Path registrations) {
        this.db = db;
        this.signIn = signIn;
        this.registrations = registrations;
    }

    /**
     * The user a bearer token signs in, or null. An OAuth access token counts when the stand-in's sign-in service
     * ({@link SignIn}) issued it. A certificate JWT counts as Fusion counts one (Security Console, API
     * Authentication): its issuer ({@code iss}) must be registered on this pod with a certificate, here the file
     * {@code <registrations>/<host>/<iss>.pem}; the token's {@code x5t} must be that certificate's thumbprint, its
     * RS256 signature must verify with that certificate's key, and it must not have expired. Its {@code prn} (else
     * {@code sub}) is the user. A certificate carried in the token itself proves nothing and is not read. An
     * untrusted token is answered as a request without a user.
     */
    String bearerUser(String host, String token) {
        String user = signIn.userOf(token);
        String[] parts = token.split("\\.");
        if (user != null || parts.length != 3) {
            return user;
        }
        try {
            Base64.Decoder base64 = Base64.getUrlDecoder();
            JsonObject header = Json.createReader(new ByteArrayInputStream(base64.decode(parts[0]))).readObject();
            JsonObject claims = Json.createReader(new ByteArrayInputStream(base64.decode(parts[1]))).readObject();
            String issuer = claims.getString("iss", "");
            Path registered = registrations.resolve(host).resolve(issuer + ".pem");
            if (!issuer.matches("[\\w.-]+") || !"RS256".equals(header.getString("alg", "")) || !Files.isRegularFile(registered)) {
                return null;
            }
            X509Certificate certificate;
            try (InputStream in = Files.newInputStream(registered)) {
                certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            String thumbprint = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded()));
            Signature rs256 = Signature.getInstance("SHA256withRSA");
            rs256.initVerify(certificate.getPublicKey());
            rs256.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            boolean trusted = thumbprint.equals(header.getString("x5t", "")) && rs256.verify(base64.decode(parts[2]))
                    && claims.getJsonNumber("exp").longValue() > Instant.now().getEpochSecond();
            return trusted ? claims.getString("prn", claims.getString("sub", null)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The answer to a request on a pod, or null when the path is none of BI Publisher's services. */
    StandIn.Reply answer(String host, String path, String authorization, String body) {
        boolean v1 = path.equals("/xmlpserver/services/ExternalReportWSSService");
        Set<String> ops = v1 ? V1_OPS
                : path.equals("/xmlpserver/services/v2/ReportService") ? REPORT_OPS
                : path.equals("/xmlpserver/services/v2/CatalogService") ? CATALOG_OPS : null;
        if (ops == null) {
            return null;
        }
        String p = v1 ? "ns2:" : "";
        try {
            Element op = operation(body);
            String name = op.getLocalName();
            if (!ops.contains(name)) {
                throw new Fault("Unknown operation " + name + " on " + path);
            }
            FusionDatabase.User user = v1 ? headerUser(host, authorization) : signIn(field(op, "userID"), field(op, "password"));
            if (WRITES.contains(name) && !user.catalogWrite()) {
                throw new Fault("Security violation: user " + user.name() + " may not change the catalog");
            }
            String result = run(catalog(host), user, name, op, p);
            String xml = v1
                    ? "<env:Envelope xmlns:env=\"" + SOAP12 + "\"><env:Body><ns2:" + name + "Response xmlns:ns2=\"" + PUB + "\">"
                        + result + "</ns2:" + name + "Response></env:Body></env:Envelope>"
                    : "<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\"><soapenv:Body><" + name + "Response xmlns=\"" + V2 + "\">"
                        + result + "</" + name + "Response></soapenv:Body></soapenv:Envelope>";
            return reply(v1, 200, xml, false);
        } catch (Fault f) {
            String text = FusionDatabase.escape(f.getMessage());
            String xml = v1
                    ? "<env:Envelope xmlns:env=\"" + SOAP12 + "\"><env:Body><env:Fault><env:Code><env:Value>env:Receiver</env:Value>"
                        + "</env:Code><env:Reason><env:Text xml:lang=\"en\">" + text + "</env:Text></env:Reason></env:Fault></env:Body></env:Envelope>"
                    : "<soapenv:Envelope xmlns:soapenv=\"" + SOAP11 + "\"><soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode>"
                        + "<faultstring>" + text + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
            return reply(v1, 500, xml, true);
        }
    }

    private static StandIn.Reply reply(boolean v1, int status, String xml, boolean gzip) {
        return new StandIn.Reply(status, v1 ? "application/soap+xml;charset=UTF-8" : "text/xml;charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8), gzip);
    }

    private String run(Map<String, Item> catalog, FusionDatabase.User user, String name, Element op, String p) throws Fault {
        switch (name) {
            case "runReport": {
                String path = path(field(op, "reportAbsolutePath"));
                Item report = catalog.get(path);
                if (report == null || !report.type().startsWith("xdo")) {
                    throw new Fault("User " + user.name() + " does not have permission to run the report " + path);
                }
                byte[] output = db.rowset(decode(parameter(op, "theQuery")));
                if ("-1".equals(field(op, "sizeOfDataChunkDownload"))) {
                    return tag(p, "runReportReturn", el(p, "reportBytes", Base64.getEncoder().encodeToString(output))
                            + el(p, "reportContentType", "text/xml"));
                }
                String id = UUID.randomUUID().toString();
                outputs.put(id, output);
                return tag(p, "runReportReturn", el(p, "reportContentType", "text/xml") + el(p, "reportFileID", id));
            }
            case "downloadReportDataChunk": {
                String id = field(op, "fileID");
                byte[] output = outputs.get(id);
                if (output == null) {
                    throw new Fault("Report output file not found: " + id);
                }
                int begin = (int) Math.min(output.length, Math.max(0, number(field(op, "beginIdx"))));
                long size = number(field(op, "size"));
                int end = (int) Math.min(output.length, size > 0 ? begin + size : output.length);
                if (end == output.length) {
                    outputs.remove(id);
                }
                String chunk = Base64.getEncoder().encodeToString(Arrays.copyOfRange(output, begin, end));
                return tag(p, "downloadReportDataChunkReturn", el(p, "reportDataChunk", chunk)
                        + el(p, "reportDataOffset", end == output.length ? "-1" : String.valueOf(end)));
            }
            case "getFolderContents": {
                String folder = path(field(op, "folderAbsolutePath"));
                if (!isFolder(catalog, folder)) {
                    throw new Fault("Folder not found: " + folder);
                }
                StringBuilder items = new StringBuilder();
                catalog.forEach((path, item) -> {
                    if (path.startsWith(folder + "/") && path.indexOf('/', folder.length() + 1) < 0) {
                        String file = path.substring(folder.length() + 1);
                        int dot = file.lastIndexOf('.');
                        items.append(tag(p, "item", el(p, "absolutePath", path) + el(p, "creationDate", item.created().toString())
                                + el(p, "displayName", item.type().equals("Folder") || dot < 0 ? file : file.substring(0, dot))
                                + el(p, "fileName", file) + el(p, "lastModified", item.created().toString())
                                + el(p, "lastModifier", item.owner()) + el(p, "owner", item.owner())
                                + el(p, "parentAbsolutePath", folder) + el(p, "type", kind(item.type()))));
                    }
                });
                return tag(p, "getFolderContentsReturn", tag(p, "catalogContents", items.toString()));
            }
            case "createFolder": {
                String folder = path(field(op, "folderAbsolutePath"));
                if (catalog.containsKey(folder)) {
                    throw new Fault("Folder already exists: " + folder);
                }
                put(catalog, folder, new Item("Folder", null, user.name(), Instant.now()));
                return el(p, "createFolderReturn", folder);
            }
            case "uploadObject": {
                String path = path(field(op, "reportObjectAbsolutePathURL"));
                put(catalog, path, new Item(field(op, "objectType"), field(op, "objectZippedData"), user.name(), Instant.now()));
                return el(p, "uploadObjectReturn", path);
            }
            case "createObject": {
                String type = field(op, "objectType");
                String path = path(field(op, "folderAbsolutePathURL")) + "/" + field(op, "objectName") + "." + type;
                put(catalog, path, new Item(type, field(op, "objectData"), user.name(), Instant.now()));
                return el(p, "createObjectReturn", path);
            }
            case "deleteObject": {
                String path = path(field(op, "objectAbsolutePath"));
                if (catalog.remove(path) == null) {
                    throw new Fault("Object not found: " + path);
                }
                catalog.keySet().removeIf(k -> k.startsWith(path + "/"));
                return el(p, "deleteObjectReturn", "true");
            }
            case "objectExist":
                return el(p, "objectExistReturn", String.valueOf(catalog.containsKey(path(field(op, "reportObjectAbsolutePath")))));
            default: { // downloadObject, getObject: the object's data as it was sent
                String path = path(field(op, name.equals("getObject") ? "objectAbsolutePath" : "reportAbsolutePath"));
                Item item = catalog.get(path);
                if (item == null) {
                    throw new Fault("Object not found: " + path);
                }
                return el(p, name + "Return", item.data() == null ? "" : item.data());
            }
        }
    }

    private Map<String, Item> catalog(String host) {
        return catalogs.computeIfAbsent(host, h -> {
            Map<String, Item> catalog = new TreeMap<>();
            catalog.put("/Custom", new Item("Folder", null, "System", Instant.now()));
            return java.util.Collections.synchronizedMap(catalog);
        });
    }

    /** Stores an object in an existing folder. */
    private static void put(Map<String, Item> catalog, String path, Item item) throws Fault {
        String parent = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        if (!isFolder(catalog, parent)) {
            throw new Fault("Folder not found: " + parent);
        }
        catalog.put(path, item);
    }

    private static boolean isFolder(Map<String, Item> catalog, String path) {
        Item item = catalog.get(path);
        return path.isEmpty() || item != null && item.type().equals("Folder");
    }

    private static String kind(String type) {
        return type.equals("Folder") ? "Folder" : type.startsWith("xdo") ? "Report" : type.startsWith("xdm") ? "Data Model" : type;
    }

    /** The user of a v1 call, from its Authorization header. */
    private FusionDatabase.User headerUser(String host, String authorization) throws Fault {
        String[] basic = StandIn.basic(authorization);
        if (basic != null) {
            return signIn(basic[0], basic[1]);
        }
        String[] scheme = authorization == null ? new String[0] : authorization.trim().split("\\s+", 2);
        String user = scheme.length == 2 && scheme[0].equalsIgnoreCase("bearer") ? bearerUser(host, scheme[1]) : null;
        if (user == null) {
            throw new Fault("UserID is null or empty");
        }
        return new FusionDatabase.User(user.toUpperCase(Locale.ROOT), false);
    }

    private FusionDatabase.User signIn(String name, String password) throws Fault {
        if (name == null || name.isBlank()) {
            throw new Fault("UserID is null or empty");
        }
        try {
            FusionDatabase.User user = db.signIn(name.trim(), password == null ? "" : password);
            if (user == null) {
                throw new Fault("Invalid username or Password");
            }
            return user;
        } catch (java.sql.SQLException e) {
            throw new Fault("Failed to check the user: " + e.getMessage());
        }
    }

    /** The operation element: the first element in the SOAP Body. */
    private static Element operation(String body) throws Fault {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            NodeList bodies = envelope.getElementsByTagNameNS("*", "Body");
            for (Node n = bodies.getLength() == 0 ? null : bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e) {
                    return e;
                }
            }
        } catch (Exception e) {
            throw new Fault("Invalid SOAP request: " + e.getMessage());
        }
        throw new Fault("Invalid SOAP request: no operation in the Body");
    }

    /** The text of the first element of that local name under the operation, or null. */
    private static String field(Element op, String name) {
        NodeList found = op.getElementsByTagNameNS("*", name);
        return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
    }

    /** The first value of a report parameter: an item whose name is given, its values/item. */
    private static String parameter(Element op, String name) {
        NodeList names = op.getElementsByTagNameNS("*", "name");
        for (int i = 0; i < names.getLength(); i++) {
            if (name.equals(names.item(i).getTextContent().trim())) {
                String value = field((Element) names.item(i).getParentNode(), "item");
                return value == null ? "" : value;
            }
        }
        return "";
    }

    /** theQuery as the data model decodes it; text that is no base64 reaches the database as it is. */
    private static String decode(String base64) {
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return base64;
        }
    }

    private static long number(String text) throws Fault {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new Fault("Invalid number: " + text);
        }
    }

    private static String path(String path) throws Fault {
        if (path == null || !path.startsWith("/")) {
            throw new Fault("Invalid absolute path: " + path);
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** An element holding text. */
    private static String el(String prefix, String name, String text) {
        return tag(prefix, name, FusionDatabase.escape(text));
    }

    /** An element holding XML. */
    private static String tag(String prefix, String name, String xml) {
        return "<" + prefix + name + ">" + xml + "</" + prefix + name + ">";
    }
}
