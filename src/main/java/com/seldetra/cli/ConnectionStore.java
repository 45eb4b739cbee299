package com.seldetra.cli;

import com.seldetra.FdbcConstants;
import com.seldetra.core.util.Secret;
import com.seldetra.license.PodsSeen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The saved connections: host, user and password per connection name, kept in
 * {@code connections.properties} under {@code ~/.seldetra} (or the
 * {@code fdbc.config.dir} directory), plus the name of the default connection.
 *
 * <p>Passwords are encrypted per value ({@link Secret}); everything else is
 * plain. The file is written owner-only.</p>
 */
final class ConnectionStore {

    static final String FILE_NAME     = "connections.properties";
    static final String PROP_CONFIG_DIR = "fdbc.config.dir";

    /** Every key starts with a connection name; the only other key is the default. */
    private static final String DEFAULT_KEY = "fdbc.default";

    private final Properties props;

    private ConnectionStore(Properties props) { this.props = props; }

    static Path path() {
        String override = System.getProperty(PROP_CONFIG_DIR);
        Path dir = (override != null && !override.isBlank())
                ? Path.of(override.trim())
                : Path.of(System.getProperty("user.home"), FdbcConstants.CONFIG_DIR);
        return dir.resolve(FILE_NAME);
    }

    static ConnectionStore load() throws StoreException {
        Path path = path();
        // A missing file is an empty store, not an error; save() creates it later.
        if (!Files.exists(path)) return new ConnectionStore(new Properties());
        // Checked before reading, so passwords are never loaded from an exposed file.
        refuseIfReadableByOthers(path);
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(path)) { props.load(in); }
        catch (IOException e) { throw new StoreException("Could not read " + path + ": " + e.getMessage(), e); }
        return new ConnectionStore(props);
    }

    /**
     * Refuses to use a connections file that group or others can read or write.
     * Does nothing where POSIX permissions cannot be read.
     */
    private static void refuseIfReadableByOthers(Path path) throws StoreException {
        Set<PosixFilePermission> perms;
        try { perms = Files.getPosixFilePermissions(path); }
        catch (Exception e) { return; }
        boolean exposed = perms.contains(PosixFilePermission.GROUP_READ)
                || perms.contains(PosixFilePermission.GROUP_WRITE)
                || perms.contains(PosixFilePermission.OTHERS_READ)
                || perms.contains(PosixFilePermission.OTHERS_WRITE);
        if (exposed)
            throw new StoreException(path + " is readable by other users and was not used.\n\n"
                    + "It holds saved passwords. Fix it with:\n\n    chmod 600 " + path, null);
    }

    /**
     * The connection names, sorted. Only {@code name.host} keys define a
     * connection.
     */
    List<String> names() {
        Set<String> found = new TreeSet<>();
        for (String key : props.stringPropertyNames()) {
            // Keys without ".host", such as ".user" or the default key, do not add names.
            if (!key.endsWith(".host")) continue;
            found.add(key.substring(0, key.length() - ".host".length()));
        }
        return new ArrayList<>(found);
    }

    /** The only defined connection name, or null when there are none or more than one. */
    String only() {
        List<String> names = names();
        return names.size() == 1 ? names.get(0) : null;
    }

    /** The recorded default connection, or null when none is recorded or it no longer exists. */
    String preferred() { return resolve(props.getProperty(DEFAULT_KEY)); }

    /** The only connection when there is exactly one, else the default one. */
    String effective() {
        String single = only();
        return single != null ? single : preferred();
    }

    /** Records {@code name} as the default; an unknown name clears it. */
    void setPreferred(String name) {
        String resolved = resolve(name);
        // An unknown or blank name removes the default rather than storing an unresolvable one.
        if (resolved == null) props.remove(DEFAULT_KEY);
        else props.setProperty(DEFAULT_KEY, resolved);
    }

    /** Resolves a name to the stored connection name: an exact match first,
     *  otherwise the first case-insensitive match; null when none. */
    String resolve(String name) {
        if (name == null || name.isBlank()) return null;
        // Exact match wins, so "Prod" and "prod" can both exist and each is reached by its exact
        // name.
        if (props.getProperty(name + ".host") != null) return name;
        for (String known : names())
            if (known.equalsIgnoreCase(name)) return known;
        return null;
    }

    boolean exists(String name) { return resolve(name) != null; }

    /**
     * An unknown name resolves to null, so the key becomes "null.host" and the result is normally
     * null.
     */
    String host(String name) { return props.getProperty(resolve(name) + ".host"); }
    String user(String name) { return props.getProperty(resolve(name) + ".user"); }

    String password(String name) throws Secret.SecretException {
        name = resolve(name);
        return Secret.decrypt(props.getProperty(name + ".password"), name);
    }

    void put(String name, String host, String user, String password) throws Secret.SecretException {
        // The effective connection before this change becomes the default if none is recorded.
        String priorEffective = effective();
        String resolved = resolve(name);
        // Reusing the stored case keeps one entry; otherwise "prod" would add a second set of keys
        // beside "Prod".
        if (resolved != null) name = resolved;   // editing an existing one, keep its name/case
        props.setProperty(name + ".host", host);
        props.setProperty(name + ".user", user);
        PodsSeen.record(host);
        // An empty password removes the stored one instead of encrypting an empty value.
        if (password == null || password.isEmpty()) props.remove(name + ".password");
        else props.setProperty(name + ".password", Secret.encrypt(password));
        // Only fills a missing default; an existing default is never moved by a put.
        if (preferred() == null) setPreferred(exists(priorEffective) ? priorEffective : name);
    }

    boolean remove(String name) {
        String resolved = resolve(name);
        if (resolved == null) return false;
        name = resolved;
        boolean removed = false;
        // Copied first because keys are removed while iterating.
        for (String key : new ArrayList<>(props.stringPropertyNames())) {
            if (key.equals(DEFAULT_KEY)) continue;
            // The trailing dot keeps "prod" from matching keys of "prod2"... though "prod.x"
            // connections would still match.
            if (key.startsWith(name + ".")) { props.remove(key); removed = true; }
        }
        // A default that no longer exists moves to the first remaining connection.
        if (removed && !exists(props.getProperty(DEFAULT_KEY))) {
            List<String> left = names();
            // names() is sorted, so the default moves to the alphabetically first remaining
            // connection, or is cleared.
            setPreferred(left.isEmpty() ? null : left.get(0));
        }
        return removed;
    }

    /** Atomic owner-only write: a crash mid-write leaves the old file intact. */
    void save() throws StoreException {
        Path dest = path();
        Path temp = null;
        try {
            Files.createDirectories(dest.getParent());
            temp = Files.createTempFile(dest.getParent(), "connections", ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                props.store(out, "Fusion DB Connect connections. Passwords are encrypted per value.");
            }
            // Permissions are set on the temp file before the move, so the final file is never
            // visible with wider access.
            restrict(temp);
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
            // Nulled after the move so the finally block does not delete the installed file.
            temp = null;
        } catch (Exception e) {
            throw new StoreException("Could not write " + dest + ": " + e.getMessage(), e);
        } finally {
            if (temp != null) try { Files.deleteIfExists(temp); } catch (IOException ignore) { }
        }
    }

    private static void restrict(Path file) {
        try {
            Files.setPosixFilePermissions(file, Collections.unmodifiableSet(
                    EnumSet.of(PosixFilePermission.OWNER_READ,
                               PosixFilePermission.OWNER_WRITE)));
        } catch (Exception ignore) { /* no POSIX permissions: left as created */ }
    }

    /** A failure to read or write the store, message ready to print. */
    static final class StoreException extends Exception {
        private static final long serialVersionUID = 1L;
        StoreException(String message, Throwable cause) { super(message, cause); }
    }
}
