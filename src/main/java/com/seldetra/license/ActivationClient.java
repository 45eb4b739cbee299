package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.NoPrompt;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls the activation service ({@link FdbcConstants#activationBase()}): a JSON body posted to one
 * of its {@code /api/...} paths, a JSON answer back. A refusal is any status outside 2xx, with
 * {@code {"error": "<code>", "message": "<text>"}} as its body.
 */
public final class ActivationClient {

    private static final Logger LOG = FdbcLog.of(ActivationClient.class);

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private ActivationClient() {
    }

    /** An answer as it came: the HTTP status, the body, and the body's top-level fields. */
    public static final class Raw {
        private final int status;
        private final String body;
        private final Map<String, String> fields;

        Raw(int status, String body) {
            this.status = status;
            this.body = body;
            Map<String, String> read;
            try {
                read = Json.read(body);
            } catch (RuntimeException notJson) {
                // A proxy's HTML page, say: the status still tells the caller what happened.
                read = Map.of();
            }
            this.fields = read;
        }

        /** True for a 2xx answer. */
        public boolean ok() {
            // Integer division sends 200..299 to 2, e.g. 204 / 100 == 2; a 304 gives 3 and is not
            // ok.
            return status / 100 == 2;
        }

        public int status() {
            return status;
        }

        /** The {@code error} code of a refusal, or null. */
        public String error() {
            return fields.get("error");
        }

        /** The service's own words, or null. */
        public String message() {
            return fields.get("message");
        }

        public String body() {
            return body;
        }

        /** One top-level field of the body as text, or null. */
        public String field(String name) {
            return fields.get(name);
        }

        /** What the service said, or what its status says where it said nothing. */
        String said() {
            // For example, a 403 whose body is only {"error":"x"} reads "The licence service
            // answered HTTP 403 (x)."
            return message() != null ? message()
                    : "The licence service answered HTTP " + status + (error() == null ? "." : " (" + error() + ").");
        }
    }

    /**
     * Posts {@code json} to {@code path} under the activation base.
     *
     * @throws IOException when no answer came back at all
     */
    public static Raw postRaw(String path, String json) throws IOException {
        // The path is appended to the base as given, so it carries its own leading /.
        HttpURLConnection c = (HttpURLConnection) new URL(FdbcConstants.activationBase() + path).openConnection();
        NoPrompt.on(c);
        // Waits at most 15 s to connect and 30 s for each read. Past either, a
        // SocketTimeoutException, which is an IOException, reaches the caller.
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "application/json");
        // Closing the stream ends the request body before the status is asked for.
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // A 4xx or 5xx status is returned here, not thrown; an IOException means no status came
        // back.
        int status = c.getResponseCode();
        // A refusal's body is on the error stream, which is null when there is none.
        String body;
        // Any status below 400, 3xx included, is read from the input stream.
        try (InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream()) {
            // A missing stream gives an empty body rather than null.
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the path and status are logged, never the request body, which holds the code or
        // token.
        LOG.log(Level.FINE, "activation service {0}: HTTP {1}", new Object[] {path, status});
        return new Raw(status, body);
    }

    /**
     * What an activation code would grant, asked of the service without activating it. Fields are
     * as the service names them; a refusal or no answer leaves {@link #ok} false with the reason in
     * {@link #message}.
     */
    public static final class Information {
        public boolean ok;
        public String state;
        public boolean activatable;
        public String tier;
        public boolean podRequired;
        public String pod;
        public boolean restServices;
        public boolean support;
        public String expiresAt;
        public boolean versionSupported;
        public long seatsTotal;
        public long seatsInUse;
        public long seatsAvailable;
        /** The code as the service shows it, partly hidden. */
        public String masked;
        /** Rows a query may return under the code's tier; null when the service gave none. */
        public Number rowLimit;
        public String message;
        public String error;

        /** One line for a person: what the code is, or why it was not looked up. */
        public String summary() {
            if (!ok) {
                // Shows the service's text if there is any, else a generic line with the error
                // code.
                return message != null ? message : "The code was not recognised" + (error == null ? "." : " (" + error + ").");
            }
            // The result reads as masked: tier, state, until expiresAt, then "3 of 5 seats free".
            // The seats part appears only when seatsTotal > 0.
            return (masked == null ? "" : masked + ": ") + tier + (state == null ? "" : ", " + state)
                    + (expiresAt == null ? "" : ", until " + expiresAt)
                    + (seatsTotal > 0 ? ", " + seatsAvailable + " of " + seatsTotal + " seats free" : "")
                    + (activatable ? "" : ". It cannot be activated on this machine.");
        }
    }

    /** Looks up an activation code; never throws, a failure is an answer with {@code ok} false. */
    public static Information information(String code) {
        // Every field keeps its default (false, 0, null) unless it is set below.
        Information info = new Information();
        Raw r;
        try {
            r = postRaw(FdbcConstants.INFORMATION_URI, Json.object("code", code,
                    "fingerprint", MachineFingerprint.get(), "version", FdbcConstants.VERSION));
        } catch (IOException e) {
            // Only a transport failure lands here; a refusal comes back as a Raw with a non-2xx
            // status.
            info.error = "unreachable";
            info.message = "The licence service could not be reached: " + e.getMessage();
            return info;
        }
        info.ok = r.ok();
        info.state = r.field("state");
        // parseBoolean is true only for "true", in any case, so a missing or odd field reads
        // false.
        info.activatable = Boolean.parseBoolean(r.field("activatable"));
        info.tier = r.field("tier");
        info.podRequired = Boolean.parseBoolean(r.field("podRequired"));
        info.pod = r.field("pod");
        info.restServices = Boolean.parseBoolean(r.field("restServices"));
        info.support = Boolean.parseBoolean(r.field("support"));
        info.expiresAt = r.field("expiresAt");
        info.versionSupported = Boolean.parseBoolean(r.field("versionSupported"));
        // A missing or non-numeric count reads 0.
        info.seatsTotal = number(r.field("seatsTotal"), 0L);
        info.seatsInUse = number(r.field("seatsInUse"), 0L);
        info.seatsAvailable = number(r.field("seatsAvailable"), 0L);
        info.masked = r.field("masked");
        // Null falls back to null, so "no limit given" stays distinct from a limit of 0.
        info.rowLimit = number(r.field("rowLimit"), null);
        // On success this may be null. A refusal always has text: the service's own, or one built
        // from the status.
        info.message = r.ok() ? r.message() : r.said();
        info.error = r.error();
        return info;
    }

    private static Long number(String text, Long fallback) {
        try {
            // Trims before parsing, so " 25 " reads 25. A decimal such as "2.5" takes the
            // fallback.
            return text == null ? fallback : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
