package com.seldetra.license;

import com.seldetra.core.err.FdbcError;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * What this machine is licensed for: the tier it was sold as, until when, and for which pod.
 *
 * <p>Only a token that the licence service signed, for this machine, makes one
 * ({@link LicenseManager}); without one the machine is {@link #UNREGISTERED}. The tier in force
 * is judged at a moment ({@link #effectiveTier}), so a licence that lapses mid-session changes
 * the answer without reconnecting.</p>
 */
public final class License {

    /** The licence of a machine with no token that verifies: nothing is licensed. */
    static final License UNREGISTERED = new License(Tier.NONE, null, null, null);

    /** Days before the expiry from which each connection warns. */
    static final int WARNING_DAYS = 14;

    private final Tier tier;
    private final Instant expiresAt;
    private final String pod;
    private final String messageOfTheDay;

    License(Tier tier, Instant expiresAt, String pod, String messageOfTheDay) {
        this.tier = tier;
        this.expiresAt = expiresAt;
        this.pod = pod;
        this.messageOfTheDay = messageOfTheDay;
    }

    /** The tier the licence was sold as. */
    public Tier tier() {
        return tier;
    }

    /**
     * The tier in force at {@code at}: from the expiry on, what FREE allows. Saved queries of the
     * paid tier are kept for when a paid licence is active again (FDBC-2011); the next connect is
     * refused until the licence is renewed (FDBC-2002).
     */
    public Tier effectiveTier(Instant at) {
        // The expiry instant itself counts as expired, so at == expiresAt gives FREE. A null
        // expiry keeps the sold tier.
        return expiresAt != null && !at.isBefore(expiresAt) ? Tier.FREE : tier;
    }

    /** When the licence ends; null for an unregistered machine. */
    public Instant expiresAt() {
        return expiresAt;
    }

    /** The pod family a single-pod licence is bound to; null when it is bound to none. */
    public String pod() {
        return pod;
    }

    /**
     * Whether this licence lets the machine connect to {@code host}: any pod on a tier that is not
     * single-pod, else the bound pod's family (ACME, ACME-dev1 and ACME-TEST are one pod).
     */
    public boolean coversPod(String host) {
        // A single-pod licence the service has not bound yet is bound by REGISTER on the pod.
        return !tier.isSinglePod() || pod == null || pod.equalsIgnoreCase(PodFamily.of(host));
    }

    /** The expiry warning due at {@code now}, or null when there is none. */
    public String warning(Instant now) {
        // No warning for an unregistered machine or for a tier that does not entitle connecting.
        if (expiresAt == null || !tier.isEntitled()) {
            return null;
        }
        if (!now.isBefore(expiresAt)) {
            return FdbcError.LICENSE_EXPIRED.message();
        }
        // toDays truncates: 13 days 23 hours gives 13, and 23 hours gives 0, which reads "within a
        // day".
        long days = Duration.between(now, expiresAt).toDays();
        // Warns only once fewer than WARNING_DAYS whole days remain, so from 13 days left.
        if (days >= WARNING_DAYS) {
            return null;
        }
        // The date is shown in the machine's time zone, so near midnight it can differ by a day
        // from the UTC expiry.
        return "Your Fusion DB Connect license ends on "
                + LocalDate.ofInstant(expiresAt, ZoneId.systemDefault())
                + (days == 0 ? ", within a day." : ", in " + days + (days == 1 ? " day." : " days."))
                + "\n\nRenew the subscription, then run  REGISTER <your subscription id>  to fetch the new license.";
    }

    /** The licence service's message for this licence's holder, or null. */
    public String messageOfTheDay() {
        return messageOfTheDay;
    }

    @Override
    public String toString() {
        return "License[" + tier + (expiresAt == null ? "" : " until " + expiresAt)
                + (pod == null ? "" : " for " + pod) + "]";
    }
}
