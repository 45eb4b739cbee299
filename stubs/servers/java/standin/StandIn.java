package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * The stand-in for the hosts the drivers call that cannot be had here, in one HTTPS listener on 127.0.0.1:443:
 * Oracle Fusion pods (BI Publisher, {@link BiPublisher}, over the database {@link FusionDatabase}, and the OAuth
 * sign-in of their identity domain, {@link SignIn}; their REST services, {@link FusionRest}, and sign-in pages,
 * {@link SignInPage}), Oracle's REST documentation ({@link Docs}) and the two licence services ({@link LicenceServices}, always
 * refusing). The host names in the hosts file
 * ({@code -Djdk.net.hosts.file=target/standin/hosts}) resolve to this machine; the TLS certificate names them all. It is
 * made by the JDK's keytool when missing (or older than the hosts file) into the file that the clients trust:
 * {@code -Djavax.net.ssl.trustStore} (default {@code target/standin/standin.p12}), password {@code changeit}.
 * Jetty answers, so header names keep Fusion's spelling ({@code Content-Type}).
 */
public final class StandIn {

    /** The password of the certificate's key store, which is also the clients' trust store. */
    public static final String STORE_PASSWORD = "changeit";

    /** An answer: status, Content-Type, body, whether the body goes gzip-compressed, and any other headers. */
    record Reply(int status, String contentType, byte[] body, boolean gzip, Map<String, String> headers) {
        Reply(int status, String contentType, byte[] body, boolean gzip) {
            this(status, contentType, body, gzip, Map.of());
        }

        /** A text body, in UTF-8, sent as it is. */
        Reply(int status, String contentType, String body) {
            this(status, contentType, body.getBytes(StandardCharsets.UTF_8), false);
        }
    }

    /**
     * The user name and password of a basic Authorization header (the password "" when the pair has no colon), or
     * null when the header is missing or of another scheme.
     */
    static String[] basic(String authorization) {
        String[] scheme = authorization == null ? new String[0] : authorization.trim().split("\\s+", 2);
        if (scheme.length != 2 || !scheme[0].equalsIgnoreCase("basic")) {
            return null;
        }
        String pair = new String(Base64.getMimeDecoder().decode(scheme[1]), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[] {pair, ""} : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
    }

    private static Server server;

    /**
     * Starts the stand-in once in this JVM; later calls return at once. Call it before the first HTTPS request,
     * so that the trust store exists when the JVM reads it.
     */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        Path store = Path.of(System.getProperty("javax.net.ssl.trustStore", "target/standin/standin.p12"));
        certificate(store, Path.of(System.getProperty("jdk.net.hosts.file", "target/standin/hosts")));

        SslContextFactory.Server tls = new SslContextFactory.Server();
        tls.setKeyStorePath(store.toAbsolutePath().toString());
        tls.setKeyStorePassword(STORE_PASSWORD);
        HttpConfiguration http = new HttpConfiguration();
        http.setSendServerVersion(false);
        QueuedThreadPool threads = new QueuedThreadPool();
        threads.setDaemon(true);
        Server s = new Server(threads);
        ServerConnector connector = new ServerConnector(s, tls, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(443);
        s.addConnector(connector);
        FusionDatabase db = new FusionDatabase();
        SignIn signIn = new SignIn(db);
        BiPublisher biPublisher = new BiPublisher(db, signIn, store.toAbsolutePath().getParent().resolve("certificates"));
        FusionRest rest = new FusionRest(db);
        Docs docs = new Docs(db);
        s.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                return answer(biPublisher, signIn, rest, docs, request, response, callback);
            }
        });
        s.start();
        server = s;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in listening on https://127.0.0.1:443");
        server.join();
    }

    /** Makes the certificate with keytool, naming every host of the hosts file, when it is missing or older. */
    private static void certificate(Path store, Path hosts) throws IOException, InterruptedException {
        if (Files.exists(store) && Files.getLastModifiedTime(store).compareTo(Files.getLastModifiedTime(hosts)) > 0) {
            return;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String line : Files.readAllLines(hosts)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                names.add("dns:" + words[i]);
            }
        }
        Files.deleteIfExists(store);
        Files.createDirectories(store.toAbsolutePath().getParent());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-in", "-ext", "san=" + String.join(",", names) + ",ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private static boolean answer(BiPublisher biPublisher, SignIn signIn, FusionRest rest, Docs docs, Request request,
            Response response, Callback callback) throws IOException {
        String host = Request.getServerName(request).toLowerCase(Locale.ROOT);
        String path = request.getHttpURI().getPath();
        String body = Content.Source.asString(request, StandardCharsets.UTF_8);
        Reply reply = host.equals(LicenceServices.ACTIVATION_HOST) && LibraryAndSupport.serves(path)
                ? LibraryAndSupport.answer(path, body)
                : host.equals(LicenceServices.ACTIVATION_HOST) || host.equals(LicenceServices.LEGACY_HOST)
                ? LicenceServices.refuse(host)
                : host.equals(Docs.HOST) ? docs.answer(path)
                : FusionRest.serves(path) ? rest.answer(host, request, body)
                : path.startsWith("/oauth2/") || path.startsWith("/ui/")
                ? signIn.answer(host, request.getMethod(), path, body)
                : request.getMethod().equals("GET") && SignInPage.serves(host, path) ? SignInPage.answer(host)
                : request.getMethod().equals("POST")
                ? biPublisher.answer(host, path, request.getHeaders().get(HttpHeader.AUTHORIZATION), body)
                : null;
        if (reply == null) {
            reply = new Reply(404, "text/plain;charset=UTF-8", "Not Found");
        }
        byte[] bytes = reply.body();
        if (reply.gzip()) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            response.getHeaders().put(HttpHeader.CONTENT_ENCODING, "gzip");
        }
        response.setStatus(reply.status());
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, reply.contentType());
        reply.headers().forEach(response.getHeaders()::put);
        response.write(true, ByteBuffer.wrap(bytes), callback);
        return true;
    }
}
