package com.seldetra.fusion.auth;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OAuth clients registered for Fusion pods: the identity domain that signs a pod's users in,
 * and the client id and scope to ask it with. They are kept in {@value #FILE} in the
 * configuration directory ({@code fdbc.config.dir}, else {@code ~/.seldetra}), per pod host:
 *
 * <pre>
 * acme.fa.us2.oraclecloud.com.domain=https://idcs-0123.identity.oraclecloud.com
 * acme.fa.us2.oraclecloud.com.clientId=3f9a...
 * acme.fa.us2.oraclecloud.com.scope=...        (optional)
 * </pre>
 *
 * A connection may name its own with the properties {@code oauth.domain}, {@code oauth.clientId}
 * and {@code oauth.scope}.
 */
public final class OAuthConfig {

    private static final Logger LOG = FdbcLog.of(OAuthConfig.class);

    /** The registry file, in the configuration directory. */
    public static final String FILE = "oauth.properties";

    /** The client one pod signs in with. */
    record Client(String domain, String clientId, String scope) { }

    private OAuthConfig() {
    }

    /** Whether an OAuth client is registered for this pod, so it needs no password. */
    public static boolean clientIdKnown(String host) {
        return client(host, null) != null;
    }

    /** The client for this pod, the connection's own settings first; null when it has none. */
    static Client client(String host, Properties connection) {
        if (Strings.isEmpty(host)) {
            return null;
        }
        // Registry keys are the host, trimmed and lower-cased, so ACME.example.com and
        // acme.example.com find the same entries. Keys in the file must therefore be written in
        // lower case.
        String key = host.trim().toLowerCase(Locale.ROOT);
        Properties registry = registry();
        Properties own = connection == null ? new Properties() : connection;
        // Each setting comes from the connection first and from the registry only where the
        // connection lacks it, so a connection may override just one of them.
        String domain = own.getProperty("oauth.domain", registry.getProperty(key + ".domain"));
        String clientId = own.getProperty("oauth.clientId", registry.getProperty(key + ".clientId"));
        // Both a domain and a client id are needed; with either missing, this pod counts as having
        // no client.
        if (Strings.isEmpty(domain) || Strings.isEmpty(clientId)) {
            return null;
        }
        // Without a scope of its own, the pod's Fusion resource, with a refresh token to renew by.
        String scope = own.getProperty("oauth.scope", registry.getProperty(key + ".scope",
                "https://" + key + "urn:opc:resource:consumer::all offline_access"));
        String base = domain.trim();
        return new Client(base.endsWith("/") ? base.substring(0, base.length() - 1) : base, clientId.trim(), scope.trim());
    }

    /** How many pods the registry names a client for. */
    static int count() {
        // Counts only entries complete enough to form a client, so a clientId with no domain, or a
        // key not in lower case, is not counted. Each check reads the file again.
        return (int) registry().stringPropertyNames().stream()
                .filter(k -> k.endsWith(".clientId"))
                .filter(k -> clientIdKnown(k.substring(0, k.length() - ".clientId".length())))
                .count();
    }

    /** The registry as it is on disk now; empty when there is none or it cannot be read. */
    private static Properties registry() {
        return read(FILE);
    }

    /** A properties file of the configuration directory; empty when there is none or it cannot be read. */
    static Properties read(String name) {
        Properties read = new Properties();
        Path file = FdbcConstants.configDir().resolve(name);
        // A missing file is not an error. An unreadable one is logged and does not fail the
        // caller.
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read.load(in);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "could not read " + file, e);
            }
        }
        return read;
    }
}
