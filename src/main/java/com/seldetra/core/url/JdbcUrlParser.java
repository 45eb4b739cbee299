package com.seldetra.core.url;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.util.Strings;

/**
 * Pulls the host, port and service name out of a JDBC URL.
 *
 * <p>Two shapes are handled after the scheme is removed:
 * <ul>
 *   <li>a plain {@code host:port/service} form, where the service name stands in for a
 *       missing or {@code localhost} host;</li>
 *   <li>a browser URL pasted in place of a JDBC URL.</li>
 * </ul>
 * An absent port, or the SQL Developer Sybase default, resolves to 443.</p>
 */
public final class JdbcUrlParser {

    private static final String SQLDEV_DEFAULT_SYBASE_PORT = "5000";
    private static final String NO_CATALOG_SELECTED = "-- not selected --";

    private JdbcUrlParser() {
    }

    /**
     * Is this a JDBC URL this driver handles?
     *
     * <p>Returns false for empty input and for anything naming SQL Server.</p>
     */
    public static boolean accepts(final String url) {
        if (Strings.isEmpty(url)) {
            return false;
        }
        // Lower-cased so the scheme check ignores case, as stripScheme does.
        final String u = url.trim().toLowerCase();
        // Checked before the prefixes, so a URL that starts with an accepted scheme but names SQL
        // Server is still refused.
        if (u.contains("sqlserver")) {
            return false;
        }
        return u.startsWith("jdbc:seldetra:")
                || u.startsWith("jdbc:twoewes:saas")
                || u.startsWith("jdbc:jtds:sybase");
    }

    /**
     * Parse a JDBC URL.
     *
     * @param url a JDBC URL in any supported shape
     * @return the parsed URL; never null
     * @throws MalformedUrlException if the URL does not parse as any URL this scheme owns
     */
    public static JdbcUrl parse(final String url) throws MalformedUrlException {
        if (Strings.isEmpty(url)) {
            throw new MalformedUrlException(FdbcError.URL_NOT_SUPPLIED.message());
        }
        // Trimmed first so leading spaces do not hide the scheme; after it, separators such as
        // "@//" are dropped, so "jdbc:seldetra:@//host:1522/svc" becomes "host:1522/svc".
        final String body = stripLeaders(stripScheme(url.trim()));
        if (Strings.isEmpty(body)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST.message(url));
        }
        // A browser URL pasted after the scheme is checked first, since its "//" and ":" would
        // otherwise be read as the plain form's separators.
        if (looksLikePastedBrowserUrl(body)) {
            return parsePasted(body);
        }
        return parsePlain(body);
    }

    private static String stripScheme(final String url) throws MalformedUrlException {
        final String lower = url.toLowerCase();
        // Any mention of SQL Server anywhere in the URL is refused, not just in the scheme.
        if (lower.contains("sqlserver")) {
            throw new MalformedUrlException(FdbcError.URL_SQL_SERVER.message(url));
        }
        for (final String prefix : new String[] {
                "jdbc:seldetra:", "jdbc:twoewes:saas", "jdbc:jtds:sybase"}) {
            if (lower.startsWith(prefix)) {
                return url.substring(prefix.length());
            }
        }
        throw new MalformedUrlException(FdbcError.URL_NOT_OURS.message(url));
    }

    /** Strip the {@code @}, {@code :} and {@code /} leading separators the shorthands use. */
    private static String stripLeaders(final String s) {
        int i = 0;
        while (i < s.length()) {
            final char c = s.charAt(i);
            if (c == ':' || c == '@' || c == '/') {
                i++;
            } else {
                break;
            }
        }
        return s.substring(i);
    }

    private static boolean looksLikePastedBrowserUrl(final String body) {
        final String b = body.toLowerCase();
        return b.startsWith("https://") || b.startsWith("http://");
    }

    private static JdbcUrl parsePasted(final String body) throws MalformedUrlException {
        String rest = body;
        String tailPort = null;

        // A port glued onto the end of a pasted URL: https://host.example/path:443
        final int afterScheme = rest.indexOf("//") + 2;
        final int lastColon = rest.lastIndexOf(':');
        // Only a colon past the scheme counts, so the colon in "https:" is never read as a
        // glued-on port.
        if (lastColon > "https://".length()) {
            final String maybePort = rest.substring(lastColon + 1);
            if (Strings.isDigits(maybePort)) {
                tailPort = maybePort;
                rest = rest.substring(0, lastColon);
            }
        }

        // Drop the path and query.
        final String afterHost = rest.substring(afterScheme);
        final int slash = afterHost.indexOf('/');
        String host = slash < 0 ? afterHost : afterHost.substring(0, slash);

        // A port attached to the host itself: host:1522
        String hostPort = null;
        final int colon = host.indexOf(':');
        // A colon at position 0 leaves the host empty and ends in the no-host error below.
        if (colon >= 0) {
            final String p = host.substring(colon + 1);
            if (Strings.isDigits(p)) {
                hostPort = p;
            }
            host = host.substring(0, colon);
        }

        if (Strings.isEmpty(host)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST_IN_PASTE.message(body));
        }
        // A port on the host wins over one glued onto the end; with neither, the port becomes 443.
        final String port = normalizePort(Strings.orElse(hostPort, tailPort));
        // Hosts starting "login-" or "login." give a null host, with the pasted text kept and the
        // flag set.
        if (host.toLowerCase().startsWith("login-") || host.toLowerCase().startsWith("login.")) {
            // A login page names no host of its own.
            return new JdbcUrl(null, port, null, body, true);
        }
        return new JdbcUrl(host, port, null, body, false);
    }

    private static JdbcUrl parsePlain(final String body) throws MalformedUrlException {
        String rest = body;

        // Anything after a ';' is connection properties and is ignored.
        final int semi = rest.indexOf(';');
        // Cut first, so a '/' or ':' inside the properties is never taken for the service or port
        // separator.
        if (semi >= 0) {
            rest = rest.substring(0, semi);
        }

        final int slash = rest.indexOf('/');
        String serviceName = null;
        if (slash >= 0) {
            serviceName = Strings.trimToNull(rest.substring(slash + 1));
            rest = rest.substring(0, slash);
        }

        String hostPort = null;
        final int colon = rest.indexOf(':');
        // A non-numeric port is dropped but still cut from the host, so "db:abc" gives host "db"
        // and port 443.
        if (colon >= 0) {
            final String p = rest.substring(colon + 1);
            if (Strings.isDigits(p)) {
                hostPort = p;
            }
            rest = rest.substring(0, colon);
        }

        String host = Strings.trimToNull(rest);

        // The placeholder for an unselected catalog is not a service name.
        if (NO_CATALOG_SELECTED.equalsIgnoreCase(serviceName)) {
            serviceName = null;
        }

        // The service name stands in for a missing or localhost host.
        if ((host == null || "localhost".equalsIgnoreCase(host)) && !Strings.isEmpty(serviceName)) {
            host = serviceName;
        }

        if (Strings.isEmpty(host)) {
            throw new MalformedUrlException(FdbcError.URL_NO_HOST.message(body));
        }
        return new JdbcUrl(host, normalizePort(hostPort), serviceName, null, false);
    }

    /**
     * An absent port or the SQL Developer Sybase default resolves to 443; any other port
     * is kept.
     */
    private static String normalizePort(final String port) {
        if (Strings.isEmpty(port) || SQLDEV_DEFAULT_SYBASE_PORT.equals(port)) {
            // "5000" is treated like no port at all, so "host:5000" and "host" both resolve to
            // 443.
            return FdbcConstants.DEFAULT_PORT;
        }
        return port;
    }
}
