package com.seldetra.license;

import java.time.Duration;
import java.time.Instant;

/** Licences built as the licence tests build them, for tests that begin behind the licence check. */
public final class BuiltLicenses {

    private BuiltLicenses() {
    }

    /** A licence of that tier, for every pod, running a year from now. */
    public static License of(Tier tier) {
        return new License(tier, Instant.now().plus(Duration.ofDays(365)), null, null);
    }
}
