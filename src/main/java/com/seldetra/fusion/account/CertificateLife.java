package com.seldetra.fusion.account;

import com.seldetra.core.log.FdbcLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notices that a pod's sign-on certificate is running out, and is best renewed now rather than
 * discovered when passwordless connections to that pod stop.
 *
 * <p>This reads the expiry out of the certificate itself. {@link HttpAccountSource} logs it
 * where the licence service recorded a different date.</p>
 *
 * <h2>What it does</h2>
 *
 * <p>A notice, by name, on the days a threshold is hit: 60, 30, 14, 7 and 1 days before
 * expiry, on the day itself, and for a certificate already expired.</p>
 *
 * <p>It points at the console and nowhere else.</p>
 */
public final class CertificateLife {

    private static final Logger LOG = FdbcLog.of(CertificateLife.class);

    /** Say no here. Accepted when {@code true}. */
    public static final String PROP_DISABLED = "fdbc.certificate.warning.disabled";

    /** Days before expiry at which a notice is due. */
    static final int[] THRESHOLDS = {60, 30, 14, 7, 1};

    /** Said at the end of every notice. */
    private static final String RENEW =
            "To renew it, open the Fusion DB Connect web console, go to Fusion\n"
            + "Instances, and press Renew on this pod. It explains what your Fusion\n"
            + "administrator has to register, and in what order.";

    private CertificateLife() {
    }

    /**
     * The expiry of a {@code pubcert} as it arrives: base-64 PEM wrapped across lines, or PEM,
     * or nothing. {@code null} for anything it cannot read, which costs the driver a notice it
     * would have liked to give and nothing else.
     */
    public static Instant expiryOf(String pubcert) {
        // Null or blank gives null without trying the certificate parser.
        if (pubcert == null || pubcert.isBlank()) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(armoured(pubcert).getBytes(StandardCharsets.UTF_8)));
            return certificate.getNotAfter().toInstant();
        } catch (Exception e) {
            LOG.log(Level.FINE, "could not read the certificate''s expiry: {0}", e.toString());
            return null;
        }
    }

    /** The body as PEM, whether it arrived armoured or not. */
    private static String armoured(String pubcert) {
        // Already armoured text is passed to the parser as it arrived.
        if (pubcert.contains("BEGIN CERTIFICATE")) {
            return pubcert;
        }
        try {
            // The MIME decoder tolerates the line breaks the bare decoder does not.
            String der = new String(Base64.getMimeDecoder().decode(pubcert.trim()), StandardCharsets.UTF_8);
            if (der.contains("BEGIN CERTIFICATE")) {
                return der; // it was armour all along, wrapped in base-64
            }
        } catch (Exception ignored) {
        }
        return pubcert;
    }

    /** Days from {@code now} to {@code expiry}; negative once it has lapsed. */
    public static long daysUntil(Instant expiry, Instant now) {
        if (expiry == null || now == null) {
            // A missing date gives Long.MAX_VALUE, which is no threshold, so no notice follows.
            return Long.MAX_VALUE;
        }
        // Both ends become calendar dates in the machine's zone, so a certificate lapsing at 01:00
        // tomorrow is one day away even if fewer than 24 hours remain.
        LocalDate today = LocalDate.ofInstant(now, ZoneId.systemDefault());
        LocalDate on = LocalDate.ofInstant(expiry, ZoneId.systemDefault());
        return ChronoUnit.DAYS.between(today, on);
    }

    /**
     * What to say about this account's certificate today, or {@code null} for nothing.
     *
     * @param shortName whose it is, by the name a customer would use
     * @param pubcert   the certificate as it arrived
     * @param now       today
     */
    public static String warningFor(String shortName, String pubcert, Instant now) {
        return warningAt(shortName, expiryOf(pubcert), now);
    }

    /** The same, when the expiry is already known. */
    public static String warningAt(String shortName, Instant expiry, Instant now) {
        // Only the string "true", in any case, silences every notice, the expired one included.
        if (Boolean.getBoolean(PROP_DISABLED)) {
            return null;
        }
        if (expiry == null) {
            return null; // we cannot read what we were given, so we say nothing
        }
        long days = daysUntil(expiry, now);

        // Every day after expiry gives the notice, not just threshold days.
        if (days < 0) {
            return "The sign-on certificate for " + shortName + " expired on " + on(expiry) + ".\n\n"
                    + "Passwordless connections to this pod are refused until a\n"
                    + "replacement is in place.\n\n"
                    + RENEW;
        }
        if (days == 0) {
            return "The sign-on certificate for " + shortName + " expires today.\n\n"
                    + "When it does, every passwordless connection to this pod stops.\n\n"
                    + RENEW;
        }
        // Between thresholds nothing is said; with 45 days left the answer is null, with 30 a
        // notice.
        if (!atThreshold(days)) {
            return null;
        }

        return "The sign-on certificate for " + shortName + " expires in " + days
                + (days == 1 ? " day" : " days") + ", on " + on(expiry) + ".\n\n"
                + "When it does, every passwordless connection to this pod stops --\n"
                + "on this machine and on everybody else's.\n\n"
                + RENEW + "\n\n"
                + "It is worth starting now. It is rarely a five minute job.";
    }

    /** Whether {@code days} is a day on which a notice is due. */
    static boolean atThreshold(long days) {
        for (int threshold : THRESHOLDS) {
            if (days == threshold) {
                return true;
            }
        }
        return false;
    }

    private static String on(Instant instant) {
        return LocalDate.ofInstant(instant, ZoneId.systemDefault()).toString();
    }
}
