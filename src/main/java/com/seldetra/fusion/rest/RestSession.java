package com.seldetra.fusion.rest;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.NoPrompt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * A connection's way to the pod's REST services: {@code https://<host>} with the user and
 * password the connection signed in with, sent as basic authentication.
 */
public final class RestSession {

    private static final Logger LOG = FdbcLog.of(RestSession.class);

    /**
     * A connection may take 15 s to open, and each read may wait up to 2 min for the pod.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 120000;

    /** What the pod answered: the HTTP status and the body as text. */
    public record Reply(int status, String body) {
    }

    private final String host;
    private final String user;
    private final String password;

    /** The password may be null (a certificate or OAuth sign-in); requests then go without credentials. */
    public RestSession(String host, String user, String password) {
        this.host = host;
        this.user = user;
        this.password = password;
    }

    public String host() {
        return host;
    }

    public String user() {
        return user;
    }

    public String password() {
        return password;
    }

    /**
     * Sends one request to the pod and reads the answer, whatever its status. PATCH goes as a POST
     * with {@code X-HTTP-Method-Override: PATCH}, since HttpURLConnection knows no PATCH.
     *
     * @param path  the path from the host on, with any query, e.g. {@code /fscmRestApi/resources/latest/invoices?limit=5}
     * @param body  JSON to send, or null for none
     * @throws IOException when the pod could not be reached or gave no answer
     */
    public Reply send(String method, String path, String body) throws IOException {
        String verb = method.toUpperCase(Locale.ROOT);
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + host + path).openConnection();
        NoPrompt.on(c);
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestProperty("Accept", "application/json");
        // Credentials go only when both user and password are set. Otherwise the request is sent
        // with no Authorization header.
        if (user != null && password != null) {
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        if (verb.equals("PATCH")) {
            c.setRequestMethod("POST");
            c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            c.setRequestMethod(verb);
        }
        // A body given with GET or DELETE is dropped, not sent.
        if (body != null && !verb.equals("GET") && !verb.equals("DELETE")) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns error statuses rather than throwing. An IOException here means
        // the pod gave no answer at all.
        int status = c.getResponseCode();
        // For 4xx and 5xx the body is on the error stream, where getInputStream would throw. The
        // error stream may be null when there is no body, and the text then stays "".
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (in != null) {
            // The body is unzipped only when the reply says gzip. Any other encoding is read as it
            // came.
            try (InputStream read = "gzip".equalsIgnoreCase(c.getContentEncoding()) ? new GZIPInputStream(in) : in) {
                text = new String(read.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        LOG.log(Level.FINE, "{0} {1}: HTTP {2}", new Object[] {verb, path, status});
        return new Reply(status, text);
    }
}
