package com.seldetra.cli;

import com.seldetra.core.net.GovernmentCloud;
import com.seldetra.core.url.JdbcUrl;
import com.seldetra.core.url.JdbcUrlParser;

import java.util.List;
import java.util.Locale;

/** Public access to the CLI's saved connections, and parsing of an address
 *  to its host. */
public final class CliBridgeAccess {

    private CliBridgeAccess() {}

    /** A saved connection. */
    public static final class Saved {
        private final String host, user, password;
        Saved(String host, String user, String password) {
            this.host = host; this.user = user; this.password = password;
        }
        public String host() { return host; }
        public String user() { return user; }
        public String password() { return password; }
    }

    /** Saved connection names, sorted. */
    public static List<String> names() throws Exception {
        return ConnectionStore.load().names();
    }

    /** The saved connection with this name, or null when there is none. */
    public static Saved connection(String name) throws Exception {
        ConnectionStore st = ConnectionStore.load();
        // A null name returns null rather than reaching the store; lookups ignore case through
        // ConnectionStore.resolve.
        if (name == null || !st.exists(name))
            return null;
        return new Saved(st.host(name), st.user(name), st.password(name));
    }

    /** The only saved connection when there is exactly one, else the default
     *  one if it exists, else null. */
    public static String preferred() throws Exception {
        return ConnectionStore.load().effective();
    }

    /** Marks a saved connection as the default. */
    public static void prefer(String name) throws Exception {
        ConnectionStore st = ConnectionStore.load();
        // The name in the message is shown as given, so a null prints as "null".
        if (name == null || name.isBlank() || !st.exists(name))
            throw new IllegalArgumentException("There is no connection named [" + name + "].");
        st.setPreferred(name);
        st.save();
    }

    /** Saves (creates or overwrites) a connection; only the host of the
     *  address is kept. */
    public static void save(String name, String url, String user, String password) throws Exception {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException("A connection needs a name.");
        ConnectionStore st = ConnectionStore.load();
        // Only the parsed host is stored, so any path or port in the address is dropped.
        st.put(name, hostOf(url), user, password);
        st.save();
    }

    /** Forgets a saved connection by name. */
    public static boolean remove(String name) throws Exception {
        ConnectionStore st = ConnectionStore.load();
        // Nothing is written when the name is unknown.
        if (name == null || !st.remove(name)) return false;
        st.save();
        return true;
    }

    /** The host of an address, parsed by the driver's own parser. A bare
     *  address gets the driver's URL prefix; a full jdbc URL passes through. */
    public static String hostOf(String address) {
        if (address == null || address.isBlank())
            throw new IllegalArgumentException("No Fusion address given.");
        String raw = address.trim();
        // The prefix test ignores case, so "JDBC:..." passes through unchanged.
        String url = raw.toLowerCase(Locale.ROOT).startsWith("jdbc:")
                ? raw : "jdbc:seldetra:@" + raw;
        JdbcUrl parsed;
        try { parsed = JdbcUrlParser.parse(url); }
        catch (Exception e) {
            throw new IllegalArgumentException("Could not read [" + raw + "] as a Fusion address: "
                    + e.getMessage(), e);
        }
        // Sign-in addresses parse but carry no usable instance host.
        if (parsed.needsResolution() || parsed.host() == null)
            throw new IllegalArgumentException("That is a sign-in address, not a Fusion instance.\n\n"
                    + "Sign in first, then use the address you land on.");
        String host = parsed.host();
        // The raw input is checked too, in case the parsed host alone does not show it.
        if (GovernmentCloud.is(host) || GovernmentCloud.is(raw))
            throw new IllegalArgumentException("Fusion DB Connect does not connect to Oracle Government Cloud instances.");
        return host;
    }
}
