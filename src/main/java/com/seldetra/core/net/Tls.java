package com.seldetra.core.net;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Keeps certificate validation out of the way only where the operator has
 * explicitly asked us to, and says so loudly when it does.
 *
 * <p>The relaxation is scoped to one host on one connection and never
 * touches the JVM-wide default.
 */
public final class Tls {

    private static final Logger LOG = FdbcLog.of(Tls.class);

    /** The system property that turns the relaxing on. */
    public static final String PROP_TRUST_ACTIVATION = "fdbc.tls.trust.activation";

    private Tls() { }

    /**
     * @return true when this host is allowed to relax certificate validation
     *         and the operator has asked for it
     */
    public static boolean isRelaxable(String host) {
        if (Strings.isEmpty(host)) return false;
        // Only this one host may ever be relaxed, compared case-insensitively after trimming.
        // Every other host stays strict whatever the property says.
        if (!"fdbc.updates.example".equalsIgnoreCase(host.trim()))
            return false;
        // Anything but "true" in any letter case, including an absent property, leaves validation
        // on.
        return Boolean.parseBoolean(System.getProperty(PROP_TRUST_ACTIVATION,
            "false"));
    }

    /**
     * Applies the relaxation to this one connection, and logs the loosening
     * with the host named. Does nothing to a connection that is not HTTPS.
     */
    public static void configure(HttpURLConnection connection, String host) {
        // Plain HTTP has no certificates to relax.
        if (!(connection instanceof HttpsURLConnection)) return;
        if (!isRelaxable(host)) return;

        SSLSocketFactory factory = relaxedFactory();
        // When no factory can be built, the connection keeps its default validation and no
        // "disabled" warning is logged.
        if (factory == null) return;

        HttpsURLConnection https = (HttpsURLConnection) connection;
        https.setSSLSocketFactory(factory);
        // Host name checking is turned off as well, or a certificate for another name would still
        // be refused after trust is loosened.
        https.setHostnameVerifier((name, session) -> true);

        // Logged on every relaxed connection, so each such request leaves a trace naming its host.
        LOG.log(Level.WARNING, "certificate validation is DISABLED for this"
            + " request to {0} because " + PROP_TRUST_ACTIVATION + " is set."
            + " This affects this connection only.", host);
    }

    // ---- the relaxed context ----------------------------------------------

    /**
     * Accepts any server certificate, valid or not. On purpose.
     *
     * @return the relaxed factory, or null when it cannot be built
     */
    static SSLSocketFactory relaxedFactory() {
        try {
            TrustManager[] managers = new TrustManager[] {
                new X509TrustManager() {
                    @Override public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    @Override public void checkClientTrusted(
                            X509Certificate[] chain, String authType) { }
                    @Override public void checkServerTrusted(
                            X509Certificate[] chain, String authType) { }
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            context.init(null, managers, new SecureRandom());
            return context.getSocketFactory();
        } catch (Exception e) {
            // Staying strict is the safe failure.
            LOG.log(Level.WARNING, "could not build a relaxed SSL context;"
                + " staying strict", e);
            return null;
        }
    }
}
