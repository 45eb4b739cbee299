package com.seldetra.core.net;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The single gate that keeps Fusion DB Connect out of Oracle Government
 * Cloud.
 */
public final class GovernmentCloud {

    /** What the operator sees. */
    public static final String MESSAGE =
        "Fusion DB Connect does not connect to Oracle Government Cloud instances.";

    /** Matches an oraclegovcloud domain or any host under one. */
    private static final Pattern DOMAIN =
        Pattern.compile("(^|\\.)oraclegovcloud[a-z]*\\.[a-z.]+$");

    private GovernmentCloud() { }

    /** @return true when the host is in a Government Cloud domain; false when no host can be read */
    public static boolean is(String host) {
        String h = hostOf(host);
        // find() matches oraclegovcloud.com itself and any host below it, such as
        // a.b.oraclegovcloud.com. A null host counts as not Government Cloud.
        return h != null && DOMAIN.matcher(h).find();
    }

    /** @return the lower-cased host of a URL, or host:port, or null if none */
    public static String hostOf(String url) {
        if (url == null) return null;
        String s = url.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return null;

        // Without a scheme the whole string is read as host, optional port and path:
        // "db.example:1521/svc" gives "db.example".
        int scheme = s.indexOf("://");
        if (scheme >= 0) s = s.substring(scheme + 3);

        // Drop any credentials and any path, query, fragment or port.
        int at = s.lastIndexOf('@');
        if (at >= 0) s = s.substring(at + 1);

        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == ':' || c == ','
                || c == ';') {
                end = i;
                break;
            }
        }
        s = s.substring(0, end);

        while (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s.isEmpty() ? null : s;
    }

    /**
     * Throws when the given endpoint is in Oracle Government Cloud, and does
     * nothing otherwise.
     */
    public static void insist(String endpointUrl) throws IOException {
        if (is(endpointUrl)) {
            // The refused host is appended so the operator sees which endpoint was blocked.
            throw new IOException(MESSAGE + "  ("
                + hostOf(endpointUrl) + ")");
        }
    }
}
