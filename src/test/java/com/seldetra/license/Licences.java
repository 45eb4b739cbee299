package com.seldetra.license;

import java.time.Duration;
import java.time.Instant;

/**
 * Licences for tests of what a licence unlocks, built as {@link TierRulesTest} builds them: behind the check,
 * standing for the licence a connection holds once it has passed it.
 */
public final class Licences {

    private Licences() {
    }

    /** A licence of a tier, bound to a pod family or (null) to none, that ends in a year. */
    public static License of(Tier tier, String pod) {
        // Counted from the real clock so that effectiveTier(Instant.now()) keeps the given tier.
        // At its end instant a licence lapses to FREE.
        return new License(tier, Instant.now().plus(Duration.ofDays(365)), pod, null);
    }
}
