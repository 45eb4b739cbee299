package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.core.util.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registering this machine with the licence service: requiring a licence at connect,
 * {@code REGISTER <subscription id>}, and converting a 6.x installation's registration.
 *
 * <p>The service issues a token for this machine's fingerprint; it is saved to
 * {@link LicenseStore} and must then verify like any other ({@link LicenseManager}).</p>
 */
public final class Registration {

    private static final Logger LOG = FdbcLog.of(Registration.class);

    /** The 6.x registration, Base64 of "user|licence|ident", in the earlier configuration directory. */
    private static final String LEGACY_FILE = "connection.properties";

    /** The pod family of the last connect, which REGISTER binds when it is given none. */
    private static volatile String preselected;

    /** What the last registration said, shown once, at the next connect. */
    private static String banner;

    private Registration() {
    }

    /**
     * The licence this machine connects with. A token for an earlier release is renewed
     * automatically where the licence service allows it.
     *
     * @param preselectedPod the pod family being connected to, to bind at registration; may be null
     * @throws SQLException FDBC-2001 with no token, or the reason the token is refused
     */
    public static License require(String preselectedPod) throws SQLException {
        // A null pod keeps the family of the earlier connect.
        if (preselectedPod != null) {
            preselected = preselectedPod;
        }
        try {
            return LicenseManager.verified();
        } catch (SQLException refused) {
            LicenseManager.Refresher r = LicenseManager.refresher();
            // Only a token refused for an older release is renewed, and only when a refresher
            // exists. Every other refusal goes out as it came.
            if (refused.getErrorCode() != FdbcError.LICENSE_OLDER_RELEASE.number() || r == null) {
                throw refused;
            }
            try {
                // The fresh token is verified before it is saved, so a renewal that fails
                // verification leaves the stored token as it was.
                String fresh = r.refresh(LicenseStore.read());
                License license = LicenseManager.verify(fresh);
                LicenseStore.save(fresh);
                return license;
            } catch (IOException | SQLException e) {
                LOG.log(Level.INFO, "no license for this release: {0}", e.getMessage());
                // The original refusal is thrown, not the renewal's failure, so the user sees why
                // the stored token was refused.
                throw refused;
            }
        }
    }

    /**
     * {@code REGISTER <id>}: asks the licence service for a token for this machine.
     *
     * @param podFamily the pod to bind a single-pod licence to; null for the one last connected to
     * @return what to tell the user
     * @throws SQLException FDBC-2021 with the service's words when it refuses
     */
    public static String register(String id, String podFamily) throws SQLException {
        if (Strings.isEmpty(id)) {
            throw FdbcError.REGISTER_NEEDS_ID.sql();
        }
        ActivationClient.Raw answer = ask("{\"subscription\":" + Json.quote(id.trim())
                + ",\"pod\":" + Json.quote(podFamily != null ? podFamily : preselected));
        if (!answer.ok()) {
            throw FdbcError.REGISTER_FAILED.with(answer.said()).sql();
        }
        // announce also keeps the message as the banner, so the next connect shows it once more.
        return announce(install(answer));
    }

    /** What the last registration said, once; null when there is nothing new. */
    public static synchronized String takeBanner() {
        String taken = banner;
        // It is cleared as it is taken, so each message is shown at most once.
        banner = null;
        return taken;
    }

    /** The user of a 6.x registration on this machine, or null when there is none. */
    public static String legacyFound() {
        String[] legacy = legacy();
        return legacy == null ? null : legacy[0];
    }

    /**
     * Asks the licence service to convert this machine's 6.x registration to a licence for this
     * release.
     *
     * @throws SQLException FDBC-2024 with the service's words when it declines
     */
    public static License upgradeNow() throws SQLException {
        String[] legacy = legacy();
        if (legacy == null) {
            // This is SQLState 28000 rather than an FdbcError code.
            throw new SQLException("No 6.x installation was found on this machine, so there is nothing to upgrade.", "28000");
        }
        // legacy holds {user, licence, ident} at indexes 0, 1 and 2.
        ActivationClient.Raw answer = ask("{\"upgrade\":" + Json.quote(legacy[1])
                + ",\"user\":" + Json.quote(legacy[0]) + ",\"ident\":" + Json.quote(legacy[2]));
        if (!answer.ok()) {
            throw FdbcError.LICENSE_UPGRADE_REFUSED.sql(answer.said());
        }
        License license = install(answer);
        announce(license);
        return license;
    }

    /** Posts an activation request, this machine and release added to {@code fields}. */
    private static ActivationClient.Raw ask(String fields) throws SQLException {
        try {
            // fields is a JSON object left open: it starts with '{' and has no closing brace. This
            // method adds the fingerprint and version members and the '}'.
            return ActivationClient.postRaw(FdbcConstants.ACTIVATION_URI, fields
                    + ",\"fingerprint\":" + Json.quote(MachineFingerprint.get())
                    + ",\"version\":" + Json.quote(FdbcConstants.VERSION) + "}");
        } catch (IOException e) {
            // SQLState 08001 marks the service as unreachable rather than refusing.
            throw new SQLException("The licence service at " + FdbcConstants.activationBase()
                    + " could not be reached: " + e.getMessage(), "08001", e);
        }
    }

    /** Keeps the token the service issued, once it verifies here too. */
    private static License install(ActivationClient.Raw answer) throws SQLException {
        // A blank token counts as no token.
        String token = Strings.trimToNull(answer.field("token"));
        if (token == null) {
            throw FdbcError.REGISTER_TOKEN_UNUSABLE.with("The answer held no token.").sql();
        }
        try {
            LicenseStore.save(token);
        } catch (IOException e) {
            throw FdbcError.REGISTER_NOT_SAVED.sqlCaused(e, e.getMessage());
        }
        try {
            return LicenseManager.verify(token);
        } catch (SQLException e) {
            throw FdbcError.REGISTER_TOKEN_UNUSABLE.with(e.getMessage()).sqlCaused(e);
        }
    }

    private static synchronized String announce(License license) {
        // The expiry is shown as a date in this machine's time zone, so it can fall on a
        // neighbouring day to the service's date.
        banner = "Registered: " + license.tier() + " until "
                + LocalDate.ofInstant(license.expiresAt(), ZoneId.systemDefault())
                + (license.pod() == null ? "." : ", for the pod " + license.pod() + ".");
        return banner;
    }

    /** The 6.x registration as {user, licence, ident}, or null. */
    private static String[] legacy() {
        Path file = Path.of(System.getProperty("user.home"), FdbcConstants.LEGACY_CONFIG_DIR, LEGACY_FILE);
        try {
            if (!Files.exists(file)) {
                return null;
            }
            String[] parts = new String(Base64.getDecoder().decode(Files.readString(file).trim()),
                    StandardCharsets.UTF_8).split("\\|", -1);
            // At least three parts and a non-blank licence are needed; parts beyond the third are
            // kept but unused.
            return parts.length >= 3 && !parts[1].isBlank() ? parts : null;
        } catch (IOException | IllegalArgumentException e) {
            LOG.log(Level.FINE, "no readable 6.x registration: {0}", e.toString());
            return null;
        }
    }
}
