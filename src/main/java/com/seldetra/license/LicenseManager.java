package com.seldetra.license;

import com.seldetra.FdbcConstants;
import com.seldetra.core.err.FdbcError;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The licence in force on this machine, from the token in {@link LicenseStore}.
 *
 * <p>A token counts only once it verifies: signed by the licence service (RS256, under a key of
 * {@link #SERVICE_KEYS}), issued for this machine's fingerprint, not expired, and for this
 * release. Otherwise the machine is unregistered, and the refusal says which (FDBC-2002..2009);
 * for a token that does not verify at all (FDBC-2007), the precise reason goes to the log only.
 * What the token itself claims never licenses anything before its signature is checked.</p>
 *
 * <p>Check-in and the automatic renewal go through the installed {@link Refresher};
 * {@code FdbcDriver} installs {@link HttpLicenseRefresher}.</p>
 */
public final class LicenseManager {

    private static final Logger LOG = FdbcLog.of(LicenseManager.class);

    /**
     * The licence service's token-signing keys, by key id. This build holds none of them, so no
     * token verifies in it and every machine is unregistered.
     */
    private static final Map<String, PublicKey> SERVICE_KEYS = Map.of();

    /**
     * Volatile, so a refresher installed on one thread is seen by connections on other threads.
     */
    private static volatile Refresher refresher;

    private LicenseManager() {
    }

    /** Asks the licence service for a fresh token in place of the one held. */
    public interface Refresher {
        /**
         * @return the new token
         * @throws IOException with the service's words when it refuses, or when it cannot be reached
         */
        String refresh(String token) throws IOException;
    }

    /** The outcome of a check-in: whether it was done, and what to tell the user. */
    public record Sync(boolean ok, String message) {
    }

    public static void setRefresher(Refresher installed) {
        refresher = installed;
    }

    static Refresher refresher() {
        return refresher;
    }

    /** The licence in force now; an unregistered one, never null, when no token verifies. */
    public static License current() {
        try {
            // Every refusal maps to unregistered here, an unreadable token file included; the
            // reason only surfaces through verified().
            return verified();
        } catch (SQLException unlicensed) {
            return License.UNREGISTERED;
        }
    }

    /**
     * Checks in with the licence service now: the token, this machine and the pods it has seen go
     * up, a fresh token comes back and replaces the one held.
     */
    public static Sync syncNow() {
        // Read once, so a refresher swapped mid-call does not change this check-in.
        Refresher r = refresher;
        try {
            String token = LicenseStore.read();
            if (token == null) {
                return new Sync(false, "This machine is not registered, so there is nothing to check in."
                        + " Run  REGISTER <your subscription id>  first.");
            }
            if (r == null) {
                return new Sync(false, "No licence service is set up here to check in with.");
            }
            // The held token is replaced only when refresh returns. A refusal or a failure leaves
            // it in place.
            LicenseStore.save(r.refresh(token));
        } catch (SQLException | IOException e) {
            LOG.log(Level.INFO, "check-in failed: {0}", e.getMessage());
            // Only the first line of the reason is shown to the user.
            return new Sync(false, "Not checked in: " + e.getMessage().lines().findFirst().orElse(""));
        }
        // The tier shown comes from reading and verifying the saved token afresh.
        return new Sync(true, "Checked in. License in force: " + current().effectiveTier(Instant.now()) + ".");
    }

    /**
     * The licence of the token held.
     *
     * @throws SQLException FDBC-2001 with no token, else why the token is refused
     */
    static License verified() throws SQLException {
        String token = LicenseStore.read();
        if (token == null) {
            // Includes the fingerprint, which a token must name to verify on this machine.
            throw FdbcError.LICENSE_NOT_REGISTERED.with("Machine fingerprint: " + MachineFingerprint.get()).sql();
        }
        return verify(token);
    }

    /** The licence a token grants on this machine, or the refusal. */
    static License verify(String token) throws SQLException {
        Map<String, String> claims;
        Instant expires;
        Tier tier;
        int covered;
        int cap;
        try {
            claims = signedClaims(token);
            // exp is in epoch seconds. A missing one throws NumberFormatException and ends in the
            // catch below.
            expires = Instant.ofEpochSecond(Long.parseLong(claims.get("exp")));
            tier = Tier.valueOf(claims.get("tier"));
            // A missing version counts as 0, below every release; a missing maxVersion means no
            // cap.
            covered = release(claims.get("version"), 0);
            cap = release(claims.get("maxVersion"), Integer.MAX_VALUE);
            String issued = claims.get("iat");
            // A clock set earlier than iat refuses the token as unverifiable rather than as
            // expired.
            if (issued != null && Instant.ofEpochSecond(Long.parseLong(issued)).isAfter(Instant.now())) {
                throw new GeneralSecurityException("the system clock is set before the token was issued");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            // A missing expiry or tier lands here too (parsing null). The token is never logged.
            LOG.log(Level.WARNING, "the licence token did not verify: {0}", e.getMessage() == null ? e.toString() : e.getMessage());
            throw FdbcError.LICENSE_UNVERIFIABLE.sql();
        }
        // Runs only after the signature holds, so the fingerprint compared is the one the service
        // signed.
        if (!MachineFingerprint.get().equals(claims.get("fingerprint"))) {
            throw FdbcError.LICENSE_WRONG_MACHINE.with("Machine fingerprint: " + MachineFingerprint.get()).sql();
        }
        // now == expires already counts as expired.
        if (!Instant.now().isBefore(expires)) {
            throw FdbcError.LICENSE_EXPIRED.sql();
        }
        // A token names the release it covers; one naming none is from before 7.
        if (covered / 1000 < FdbcConstants.VERSION_MAJOR) {
            throw FdbcError.LICENSE_OLDER_RELEASE.sql(FdbcConstants.VERSION);
        }
        // For example, maxVersion "7.1" is 7001 and refuses release 7.2, which is 7002.
        if (cap < release(FdbcConstants.VERSION, 0)) {
            throw FdbcError.LICENSE_VERSION_CAP.sql(FdbcConstants.VERSION);
        }
        // The tier is checked last, so a wrong-machine or expired token reports that reason first.
        if (!tier.isEntitled()) {
            throw FdbcError.LICENSE_TIER_NO_CONNECT.sql();
        }
        // pod and motd are optional; null means no pod is bound and there is no message.
        return new License(tier, expires, claims.get("pod"), claims.get("motd"));
    }

    /** The claims of a token whose signature verifies under one of the service's keys. */
    private static Map<String, String> signedClaims(String token) throws GeneralSecurityException {
        // Limit -1 keeps trailing empty parts, so "a.b." is three parts with an empty signature
        // rather than two.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            throw new GeneralSecurityException("a malformed token: " + parts.length + " part(s), not 3");
        }
        Base64.Decoder base64 = Base64.getUrlDecoder();
        // Only the header is decoded before the signature check, to pick the key. The payload is
        // not parsed until the signature holds.
        Map<String, String> header = Json.read(new String(base64.decode(parts[0]), StandardCharsets.UTF_8));
        String kid = header.get("kid");
        // A token with no kid, or a kid not in SERVICE_KEYS, is refused before anything else.
        PublicKey key = kid == null ? null : SERVICE_KEYS.get(kid);
        if (key == null) {
            throw new GeneralSecurityException("an unknown signing key [" + kid + "]");
        }
        // The algorithm is pinned to RS256, so a header naming any other, "none" included, is
        // refused.
        if (!"RS256".equals(header.get("alg"))) {
            throw new GeneralSecurityException("an algorithm this driver does not accept [" + header.get("alg") + "]");
        }
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(key);
        // The signature covers header and payload exactly as encoded in the token, not their
        // decoded JSON.
        rsa.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!rsa.verify(base64.decode(parts[2]))) {
            throw new GeneralSecurityException("a signature that did not verify");
        }
        // Claims arrive as text; verify parses the numbers such as exp and iat.
        return Json.read(new String(base64.decode(parts[1]), StandardCharsets.UTF_8));
    }

    /** "7.1" as 7001, for comparing releases; {@code missing} when there is none. */
    private static int release(String version, int missing) {
        if (version == null) {
            return missing;
        }
        String[] parts = version.trim().split("\\.");
        // "7.1" gives 7001 and "7" gives 7000. A third part, as in "7.1.3", is ignored; a
        // non-numeric part throws NumberFormatException.
        return Integer.parseInt(parts[0]) * 1000 + (parts.length > 1 ? Integer.parseInt(parts[1]) : 0);
    }
}
