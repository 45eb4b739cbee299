package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Where this machine's licence token is kept: the file named by {@code -Dfdbc.license}, else the
 * token in {@code FDBC_LICENSE_TOKEN}, else {@code license.jwt} in the configuration directory
 * ({@code fdbc.config.dir}, else {@code ~/.seldetra}).
 *
 * <p>The store only holds the token; {@link LicenseManager} decides whether it is worth
 * anything.</p>
 */
public final class LicenseStore {

    private static final Logger LOG = FdbcLog.of(LicenseStore.class);

    private LicenseStore() {
    }

    /**
     * The token, or null when this machine has none.
     *
     * @throws SQLException FDBC-2008 when a token file is there but cannot be read, or is empty
     */
    public static String read() throws SQLException {
        String named = System.getProperty(FdbcConstants.PROP_LICENSE_PATH);
        // A -D file takes precedence over the environment variable and the default file. source()
        // follows the same order.
        if (!Strings.isEmpty(named)) {
            // A file named on purpose that is missing is a fault, not an unregistered machine.
            return readFile(Path.of(named.trim()));
        }
        String given = System.getenv(FdbcConstants.ENV_LICENSE_TOKEN);
        if (!Strings.isEmpty(given)) {
            // A token given in the environment is used trimmed and never read from disk.
            return given.trim();
        }
        Path file = FdbcConstants.configDir().resolve(FdbcConstants.LICENSE_FILE);
        // A missing default file means an unregistered machine, not an error.
        return Files.exists(file) ? readFile(file) : null;
    }

    /** Where {@link #read} takes the token from, for SHOW LICENSE. */
    static String source() {
        String named = System.getProperty(FdbcConstants.PROP_LICENSE_PATH);
        if (!Strings.isEmpty(named)) {
            return named.trim() + "  (-D" + FdbcConstants.PROP_LICENSE_PATH + ")";
        }
        if (!Strings.isEmpty(System.getenv(FdbcConstants.ENV_LICENSE_TOKEN))) {
            return FdbcConstants.ENV_LICENSE_TOKEN;
        }
        return FdbcConstants.configDir().resolve(FdbcConstants.LICENSE_FILE).toString();
    }

    /** Keeps a token the licence service issued: owner-only, written whole or not at all. */
    static void save(String token) throws IOException {
        String named = System.getProperty(FdbcConstants.PROP_LICENSE_PATH);
        // Writes to the file read() would use: the -D path, else the default. A token given in the
        // environment is never written.
        Path file = (Strings.isEmpty(named) ? FdbcConstants.configDir().resolve(FdbcConstants.LICENSE_FILE)
                : Path.of(named.trim())).toAbsolutePath();
        // Creates the configuration directory on the first save.
        Files.createDirectories(file.getParent());
        // The temp file sits in the target's directory, so the move stays on one file system.
        Path temp = Files.createTempFile(file.getParent(), "license", ".tmp");
        try {
            try {
                // Narrowed before the token is written into the file.
                Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException notPosix) {
                // Left as created where there are no POSIX permissions.
            }
            Files.writeString(temp, token);
            // The finished file is moved over the old one, so the path never holds a partly
            // written token.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp path is gone, so this only cleans up after a
            // failure.
            Files.deleteIfExists(temp);
        }
    }


    private static String readFile(Path file) throws SQLException {
        try {
            // Surrounding whitespace and trailing newlines are dropped, so a hand-edited file
            // still reads.
            String token = Files.readString(file).trim();
            if (token.isEmpty()) {
                throw new IOException("the file is empty");
            }
            return token;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "the licence file {0} could not be read: {1}", new Object[] {file, e.toString()});
            // The path and the cause go to the log, never the token.
            throw FdbcError.LICENSE_UNREADABLE.sqlCaused(e);
        }
    }
}
