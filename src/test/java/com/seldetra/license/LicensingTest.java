package com.seldetra.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An unregistered machine, and what the licence service (the stand-in, which refuses) says. */
class LicensingTest {

    @TempDir
    Path dir;

    @BeforeEach
    void ownConfigDirectory() {
        System.setProperty("fdbc.config.dir", dir.toString());
    }

    /**
     * Tests set the token path and the refresher, so both are cleared. The next test then uses the
     * default path and no refresher.
     */
    @AfterEach
    void forget() {
        System.clearProperty("fdbc.config.dir");
        System.clearProperty("fdbc.license");
        LicenseManager.setRefresher(null);
    }

    @Test
    void registerReportsTheServicesRefusal() throws Exception {
        standin.StandIn.start();
        // The service's refusal is 2021 with SQLState 28000, and nothing is written to the token
        // store.
        SQLException refused = assertThrows(SQLException.class, () -> Registration.register("SUB-12345", "ACME"));
        assertEquals(2021, refused.getErrorCode());
        assertEquals("28000", refused.getSQLState());
        assertTrue(refused.getMessage().startsWith("FDBC-2021: Registration failed."), refused.getMessage());
        assertTrue(refused.getMessage().contains("The licence service refused this request."), refused.getMessage());
        assertNull(LicenseStore.read());
        // A blank subscription has its own code, 2020.
        assertEquals(2020, assertThrows(SQLException.class, () -> Registration.register(" ", null)).getErrorCode());
    }

    @Test
    void anUnregisteredMachineIsRefusedAndNoTokenOfItsOwnLicensesIt() throws Exception {
        // With no token file the refusal is 2001. Its message carries this machine's fingerprint.
        SQLException none = assertThrows(SQLException.class, () -> Registration.require("ACME"));
        assertEquals(2001, none.getErrorCode());
        assertTrue(none.getMessage().contains("Machine fingerprint: " + MachineFingerprint.get()), none.getMessage());

        // Whatever a made-up token claims, none is signed by the licence service.
        Map<String, Object> claims = new LinkedHashMap<>();
        // These claims match this machine and run for a day (86,400 s). Only the signature can
        // fail.
        claims.put("tier", "ENTERPRISE");
        claims.put("fingerprint", MachineFingerprint.get());
        claims.put("exp", Instant.now().plusSeconds(86_400).getEpochSecond());
        claims.put("version", "7.1");
        // Three shapes: an RS256 header with a bogus signature, alg "none" with an empty
        // signature, and a string that is not a JWT. Each must give 2007.
        String[] tokens = {
            jwt("{\"alg\":\"RS256\",\"kid\":\"licence-service\"}", claims, "not a signature"),
            jwt("{\"alg\":\"none\"}", claims, ""),
            "not a token at all",
        };
        for (String token : tokens) {
            Files.writeString(dir.resolve("license.jwt"), token);
            SQLException unverified = assertThrows(SQLException.class, () -> Registration.require(null));
            assertEquals(2007, unverified.getErrorCode(), token);
            assertEquals("28000", unverified.getSQLState());
            // The precise reason goes to the log, not to the user.
            assertFalse(unverified.getMessage().contains("signing key"), unverified.getMessage());
            // A failed check leaves NONE as both the held tier and the effective tier.
            assertEquals(Tier.NONE, LicenseManager.current().tier());
            assertEquals(Tier.NONE, LicenseManager.current().effectiveTier(Instant.now()));
        }

        // A token file named on purpose but missing is unreadable, not unregistered.
        System.setProperty("fdbc.license", dir.resolve("missing.jwt").toString());
        assertEquals(2008, assertThrows(SQLException.class, () -> Registration.require(null)).getErrorCode());
    }

    @Test
    void showLicenseDescribesThisMachine() {
        // Extra spaces and a trailing semicolon are accepted. A longer word is not the command.
        assertTrue(LicenseReport.isCommand("show   license ;"));
        assertFalse(LicenseReport.isCommand("SHOW LICENSES"));
        Map<String, String> rows = table(LicenseReport.rows());
        assertTrue(rows.get("Status").startsWith("FDBC-2001: "), rows.get("Status"));
        assertEquals("NONE", rows.get("Tier"));
        // With no licence the report has no Saved queries row.
        assertFalse(rows.containsKey("Saved queries"));
        assertEquals(MachineFingerprint.get(), rows.get("Machine"));
        // The fingerprint is four groups of four upper-case hex digits joined by dashes, such as
        // 0A1B-2C3D-4E5F-6789.
        assertTrue(rows.get("Machine").matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), rows.get("Machine"));
        // By default the token is license.jwt in the config directory.
        assertEquals(dir.resolve("license.jwt").toString(), rows.get("Token"));
    }

    @Test
    void syncReportsTheServicesRefusal() throws Exception {
        standin.StandIn.start();
        // "checkin" is accepted as the sync command. "SYNC NOW" is not.
        assertTrue(SyncCommand.isSyncCommand("checkin;"));
        assertFalse(SyncCommand.isSyncCommand("SYNC NOW"));
        LicenseManager.setRefresher(new HttpLicenseRefresher());
        // With no token held, the check-in is not done.
        assertEquals("not done", table(SyncCommand.run()).get("Check-in"));

        Files.writeString(dir.resolve("license.jwt"), "a.token.held");
        // One recorded pod is reported as "Pods seen" 1.
        PodsSeen.record("ACME.fa.us2.oraclecloud.com");
        Map<String, String> rows = table(SyncCommand.run());
        assertEquals("not done", rows.get("Check-in"));
        assertEquals("Not checked in: The licence service refused this request.", rows.get("Message"));
        assertEquals("1", rows.get("Pods seen"));
        // The token held is kept as it was.
        assertEquals("a.token.held", LicenseStore.read());
    }

    private static Map<String, String> table(List<String[]> rows) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String[] row : rows) {
            out.put(row[0], row[1]);
        }
        return out;
    }

    /**
     * Builds header.payload.signature, each part base64url without padding. String claims are
     * quoted and others written as printed, so exp stays a number. Values are not escaped, so they
     * must hold no quote.
     */
    private static String jwt(String header, Map<String, Object> claims, String signature) {
        StringBuilder payload = new StringBuilder("{");
        // A length over 1 means a claim follows the "{", so every claim but the first is preceded
        // by a comma.
        claims.forEach((k, v) -> payload.append(payload.length() > 1 ? "," : "").append('"').append(k).append("\":")
                .append(v instanceof String ? "\"" + v + "\"" : v));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.append('}').toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(signature.getBytes(StandardCharsets.UTF_8));
    }
}
