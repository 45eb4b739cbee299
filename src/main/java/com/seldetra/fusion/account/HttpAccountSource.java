package com.seldetra.fusion.account;

import com.seldetra.FdbcConstants;
import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Json;
import com.seldetra.license.ActivationClient;
import com.seldetra.license.MachineFingerprint;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the Fusion pod list from {@code POST /api/accounts} on the licensing service.
 *
 */
public final class HttpAccountSource implements AccountSource {

    private static final Logger LOG = FdbcLog.of(HttpAccountSource.class);

    /** Shown when the service refuses without a message of its own. */
    static final String CREDENTIALS_STILL_WORK =
            "Single sign-on to your Fusion pods could not be set up for this machine. You are still "
            + "connected using your own Fusion credentials, and nothing else is affected.";

    @Override
    public List<FusionAccount> fetch(String token) throws Exception {
        // The body is built by hand with each value quoted through Json.quote.
        ActivationClient.Raw r = ActivationClient.postRaw(FdbcConstants.ACCOUNTS_URI,
                "{\"token\":" + Json.quote(token) + ",\"fingerprint\":"
                        + Json.quote(MachineFingerprint.get()) + "}");
        if (!r.ok()) {
            // The token value itself is never logged.
            LOG.log(Level.FINE, "accounts refused: {0} {1}", new Object[]{r.status(), r.error()});
            // The service's own message is preferred; without one, the caller is told its own
            // credentials still work.
            throw new AccountRefused(r.status(), r.error(),
                    r.message() != null ? r.message() : CREDENTIALS_STILL_WORK);
        }
        List<FusionAccount> out = new ArrayList<>();
        for (Map<String, String> a : Json.objects(r.body(), "accounts")) {
            FusionAccount account = new FusionAccount(
                    a.get("shortName"),
                    a.get("host"),
                    a.get("pubcert"),
                    a.get("privcert"),
                    a.get("fingerprint"),
                    a.get("certUUID"));
            // The host and the recorded date are read from the raw map, since the account's own
            // getters for them are not used here.
            disagreement((String) a.get("host"), (String) a.get("certExpiresOn"), account.publicCert());
            out.add(account);
        }
        LOG.log(Level.FINE, "accounts returned {0} pod(s)", out.size());
        return out;
    }

    /**
     * Log it if the record and the certificate disagree. It is never acted on: the certificate
     * itself is what Fusion reads.
     */
    static void disagreement(String host, String certExpiresOn, String pubcert) {
        if (certExpiresOn == null || certExpiresOn.isBlank()) {
            return;
        }
        Instant read = com.seldetra.fusion.account.CertificateLife.expiryOf(pubcert);
        if (read == null) {
            return; // we could not read the certificate at all, so there is nothing to compare
        }
        // Compared as a date in UTC, so the result does not move with the machine's zone.
        String expected = java.time.LocalDate.ofInstant(read, java.time.ZoneOffset.UTC).toString();
        String recorded = certExpiresOn.trim();
        // Strings are compared exactly, so the record has to be in ISO yyyy-MM-dd form to match.
        if (!expected.equals(recorded)) {
            LOG.log(Level.WARNING,
                    "the licence service records the certificate for {0} as expiring {1}, "
                            + "but the certificate itself says {2}. The certificate is what "
                            + "Fusion reads; expiry warnings and mail may disagree.",
                    new Object[]{host, recorded, expected});
        }
    }

    /** A refusal from the account endpoint, with its HTTP status and error code. */
    public static final class AccountRefused extends Exception {
        private static final long serialVersionUID = 1L;
        private final int status;
        private final String code;

        AccountRefused(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        /** The HTTP status. */
        public int status() {
            return status;
        }

        /** The {@code error} field of the body, or {@code null}. */
        public String code() {
            return code;
        }
    }

}
