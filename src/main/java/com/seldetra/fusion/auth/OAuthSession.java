package com.seldetra.fusion.auth;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.net.NoPrompt;
import com.seldetra.core.ui.SignInWindow;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Secret;
import com.seldetra.core.util.Strings;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signs a user in to a pod with OAuth, through the device sign-in of the pod's identity domain
 * (RFC 8628, {@code /oauth2/v1/device} and {@code /oauth2/v1/token}; see {@link OAuthConfig}):
 * the user approves a code in a browser, and the driver is then given an access token, which goes
 * to BI Publisher as a bearer, and a refresh token, which renews it without a person. The refresh
 * token is kept, encrypted, in {@value #TOKENS} in the configuration directory, so later
 * connections from this machine need no sign-in until it expires.
 *
 * <p>Where nobody can approve a code (the bridge, a service, no screen and no terminal) a
 * connection that would need one fails with {@link SignInRequired}; {@code -Dfdbc.oauth.interactive=true}
 * says somebody is there after all.</p>
 */
public final class OAuthSession {

    private static final Logger LOG = FdbcLog.of(OAuthSession.class);

    /** Somebody is at the terminal even though the output is redirected. */
    public static final String PROP_INTERACTIVE = "fdbc.oauth.interactive";
    /** Nobody is there to approve a code: never start a sign-in while connecting. */
    public static final String PROP_NO_INTERACTIVE = "fdbc.oauth.nointeractive";
    /** The refresh tokens kept, in the configuration directory. */
    static final String TOKENS = "oauth-tokens.properties";

    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /** A connection needs a sign-in and nobody is there to give it. */
    public static final class SignInRequired extends IOException {
        private static final long serialVersionUID = 1L;

        SignInRequired(String message) {
            super(message);
        }
    }

    /** A sign-in begun: the code the user approves, and where. */
    public static final class Pending {
        public final String deviceCode;
        public final String userCode;
        public final String verificationUri;
        public final String domain;
        public final String scope;
        public final long intervalSeconds;
        final long expiresInSeconds;

        Pending(Map<String, String> answer, OAuthConfig.Client client) {
            deviceCode = answer.get("device_code");
            userCode = answer.get("user_code");
            // The complete URI, which already carries the code, is preferred so the user need not
            // type the code.
            verificationUri = answer.getOrDefault("verification_uri_complete", answer.get("verification_uri"));
            domain = client.domain();
            scope = client.scope();
            // These defaults apply when the domain omits a value or sends one that is not
            // positive: poll every 5 seconds, for up to 600 seconds.
            intervalSeconds = seconds(answer.get("interval"), 5);
            expiresInSeconds = seconds(answer.get("expires_in"), 600);
        }
    }

    /** The access token in hand for one user on one pod. */
    private record Access(String token, Instant expires) { }

    /**
     * Access tokens in memory, keyed by host/user in lower case, shared across threads and lost
     * when the process ends. Only refresh tokens reach disk.
     */
    private static final Map<String, Access> ACCESS = new ConcurrentHashMap<>();

    private OAuthSession() {
    }

    /** Reads the registry afresh and says how many pods it names an OAuth client for. */
    public static int refreshRegistry() {
        return OAuthConfig.count();
    }

    /** Whether this connection to this pod is to try OAuth. */
    public static boolean configuredFor(String host, Properties connection) {
        return OAuthConfig.client(host, connection) != null;
    }

    /**
     * An access token for this user on this pod: the one in hand while it lasts, else one renewed
     * with the kept refresh token, else, where somebody can approve a code, one from a new sign-in.
     *
     * @throws SignInRequired when only a sign-in would do and nobody is there to give it
     */
    public static String bearerFor(String host, String user, Properties connection) throws IOException {
        OAuthConfig.Client client = OAuthConfig.client(host, connection);
        if (client == null) {
            throw new IOException("no OAuth client is registered for " + host);
        }
        Access access = ACCESS.get(key(host, user));
        // A token with a minute or less left is not used, so it cannot lapse during the call it is
        // handed to. A token expiring at 12:00:30 is renewed from 11:59:30 on.
        if (access != null && access.expires().isAfter(Instant.now().plusSeconds(60))) {
            return access.token();
        }
        String refresh = keptRefresh(host, user);
        if (refresh != null) {
            try {
                // token() stores the new access token in ACCESS before returning, which is why the
                // next line reads it from there.
                token(client, host, user, "grant_type=refresh_token&refresh_token=" + form(refresh));
                return ACCESS.get(key(host, user)).token();
            } catch (IOException e) {
                LOG.log(Level.FINE, "the refresh token for {0} was not taken: {1}", new Object[]{host, e.getMessage()});
            }
        }
        // Nobody counts as present when nointeractive is set, or when interactive is not set and
        // there is neither a console nor a display. nointeractive wins over interactive.
        if (Boolean.getBoolean(PROP_NO_INTERACTIVE)
                || !Boolean.getBoolean(PROP_INTERACTIVE) && System.console() == null && GraphicsEnvironment.isHeadless()) {
            throw new SignInRequired(user + " on " + host);
        }
        Pending pending = begin(client);
        // Printed to standard error so the code also reaches a user at a terminal.
        System.err.println("To sign in to " + host + ", open " + pending.verificationUri + " and enter the code " + pending.userCode);
        Instant deadline = Instant.now().plusSeconds(pending.expiresInSeconds);
        try (SignInWindow window = SignInWindow.show(host, user, pending.verificationUri, pending.userCode)) {
            // Sleeps first, so the domain is never asked before one interval has passed. With the
            // defaults that is a poll every 5 s for 600 s, about 120 polls.
            while (Instant.now().isBefore(deadline)) {
                Thread.sleep(pending.intervalSeconds * 1000);
                if (pollSignIn(host, user, pending.deviceCode, client) != null) {
                    return ACCESS.get(key(host, user)).token();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching cleared, so callers further up still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("the sign-in was interrupted");
        }
        throw new IOException("the code was not approved in time");
    }

    /** Begins a sign-in for this user on this pod, for somebody else to show the code. */
    public static Pending beginSignIn(String host, String user) throws IOException {
        OAuthConfig.Client client = OAuthConfig.client(host, null);
        if (client == null) {
            throw new IOException("no OAuth client is registered for " + host);
        }
        return begin(client);
    }

    /**
     * Asks whether the code of a sign-in begun has been approved: the expiry of the refresh token
     * then given, or null while it is still waiting.
     */
    public static Instant pollSignIn(String host, String user, String deviceCode) throws IOException {
        // Only the registry's client is used, not a connection's own settings, so this pod must be
        // registered in the file. The same holds for beginSignIn.
        OAuthConfig.Client client = OAuthConfig.client(host, null);
        if (client == null) {
            throw new IOException("no OAuth client is registered for " + host);
        }
        return pollSignIn(host, user, deviceCode, client);
    }

    private static Instant pollSignIn(String host, String user, String deviceCode, OAuthConfig.Client client) throws IOException {
        try {
            return token(client, host, user, "grant_type=" + form(DEVICE_GRANT) + "&device_code=" + form(deviceCode));
        } catch (Refused e) {
            // authorization_pending and slow_down both mean keep waiting, at the same interval.
            // Any other error, such as a denied or expired code, ends the sign-in.
            if ("authorization_pending".equals(e.error) || "slow_down".equals(e.error)) {
                return null;
            }
            throw e;
        }
    }

    private static Pending begin(OAuthConfig.Client client) throws IOException {
        return new Pending(post(client.domain() + "/oauth2/v1/device",
                "client_id=" + form(client.clientId()) + "&scope=" + form(client.scope())), client);
    }

    /** Asks the token endpoint, keeps what it gives, and answers the refresh token's expiry. */
    private static Instant token(OAuthConfig.Client client, String host, String user, String grant) throws IOException {
        Map<String, String> answer = post(client.domain() + "/oauth2/v1/token", grant + "&client_id=" + form(client.clientId()));
        String access = answer.get("access_token");
        if (Strings.isEmpty(access)) {
            throw new IOException("the identity domain gave no access token");
        }
        Instant now = Instant.now();
        // Without a usable expires_in, the access token is taken to last an hour.
        ACCESS.put(key(host, user), new Access(access, now.plusSeconds(seconds(answer.get("expires_in"), 3600))));
        // The refresh token's life falls back to the access token's, then to an hour. With
        // expires_in 3600 and no refresh_expires_in, the kept token is dropped after an hour.
        Instant refreshExpires = now.plusSeconds(seconds(answer.get("refresh_expires_in"), seconds(answer.get("expires_in"), 3600)));
        // A grant that gives no refresh token leaves the kept one in place, yet the expiry
        // computed above is still returned.
        if (answer.get("refresh_token") != null) {
            keep(host, user, answer.get("refresh_token"), refreshExpires);
        }
        return refreshExpires;
    }

    /** An error answer of the identity domain: its {@code error} code and description. */
    private static final class Refused extends IOException {
        private static final long serialVersionUID = 1L;
        final String error;

        Refused(String error, String description) {
            super(Strings.orElse(description, error));
            this.error = error;
        }
    }

    /** Posts a form and reads the JSON answer's members. */
    private static Map<String, String> post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            NoPrompt.on(c);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // Error statuses carry their body on the error stream; getInputStream would throw
            // instead of returning it.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            Map<String, String> answer;
            try {
                answer = Json.read(in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException notJson) {
                throw new IOException("the identity domain answered HTTP " + status + " with no JSON");
            }
            // Any status outside 2xx, redirects included, becomes Refused. Its error code is what
            // pollSignIn tests to tell a pending approval from a failure.
            if (status / 100 != 2) {
                throw new Refused(Strings.orElse(answer.get("error"), "HTTP " + status), answer.get("error_description"));
            }
            return answer;
        } finally {
            c.disconnect();
        }
    }

    /** The refresh token kept for this user on this pod, while it lasts; null otherwise. */
    private static String keptRefresh(String host, String user) {
        Properties kept = tokens();
        String key = key(host, user);
        String expires = kept.getProperty(key + ".expires");
        try {
            // No recorded expiry, or one already past, yields null. So does an expiry that will
            // not parse, or a failed decryption.
            if (expires == null || Instant.parse(expires).isBefore(Instant.now())) {
                return null;
            }
            return Secret.decrypt(kept.getProperty(key), key);
        } catch (Exception e) {
            LOG.log(Level.FINE, "no usable refresh token for {0}: {1}", new Object[]{key, e.toString()});
            return null;
        }
    }

    /**
     * Synchronized so that two connections in this process storing at once cannot each rewrite the
     * file and drop the other's entry. Each call reads the file afresh and writes it whole.
     */
    private static synchronized void keep(String host, String user, String refresh, Instant expires) {
        Properties kept = tokens();
        try {
            kept.setProperty(key(host, user), Secret.encrypt(refresh));
            kept.setProperty(key(host, user) + ".expires", expires.toString());
            Files.createDirectories(FdbcConstants.configDir());
            try (Writer out = Files.newBufferedWriter(FdbcConstants.configDir().resolve(TOKENS), StandardCharsets.UTF_8)) {
                kept.store(out, "OAuth refresh tokens, encrypted for this machine");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "could not keep the refresh token; the next connection signs in again", e);
        }
    }

    private static Properties tokens() {
        return OAuthConfig.read(TOKENS);
    }

    private static String key(String host, String user) {
        // host/user, trimmed and lower-cased: "Acme.Example.com" and " JSmith " give
        // acme.example.com/jsmith. A null part becomes the text "null".
        return (String.valueOf(host).trim() + "/" + String.valueOf(user).trim()).toLowerCase(Locale.ROOT);
    }

    private static String form(String value) {
        // A null value is sent as the text "null" instead of failing.
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    private static long seconds(String value, long fallback) {
        try {
            // Missing, non-numeric and non-positive values all take the fallback: "0" and "-5"
            // give it just as null does.
            long n = Long.parseLong(value.trim());
            return n > 0 ? n : fallback;
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
