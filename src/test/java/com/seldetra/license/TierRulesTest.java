package com.seldetra.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

/** What each tier allows, on licences the test builds: behind the check, not through it. */
class TierRulesTest {

    /**
     * A fixed clock, so expiry and warnings do not depend on when the tests run.
     */
    private static final Instant NOW = Instant.parse("2026-03-01T12:00:00Z");
    private static final Instant YEAR = NOW.plus(Duration.ofDays(365));
    private static final String ACME_DEV = "acme-dev1.fa.us2.oraclecloud.com";
    private static final String GLOBEX = "globex.fa.em2.oraclecloud.com";

    @Test
    void podFamilyJoinsAPodsEnvironments() {
        assertEquals("ACME", PodFamily.of("acme.fa.us2.oraclecloud.com"));
        assertEquals("ACME", PodFamily.of(ACME_DEV));
        assertEquals("ACME", PodFamily.of("ACME-TEST.fa.us2.oraclecloud.com"));
        assertEquals(PodFamily.of("fa-abcd-saasfaprod1.fa.ocs.oraclecloud.com"),
                PodFamily.of("fa-abcd-test-saasfaprod1.fa.ocs.oraclecloud.com"));
        assertEquals("GLOBEX", PodFamily.of(GLOBEX));
        assertEquals("db.example.com", PodFamily.of("db.example.com"));
        assertNull(PodFamily.of(null));
    }

    @Test
    void eachTierAllowsWhatItWasSoldFor() {
        // A FREE licence bound to ACME covers ACME's other environments but not another family.
        License free = new License(Tier.FREE, YEAR, "ACME", null);
        Tier t = free.effectiveTier(NOW);
        assertTrue(t.isEntitled() && t.isRowLimited() && t.isSinglePod());
        assertTrue(t.keepsHistory() && t.sessionHistoryOnly());
        assertFalse(t.keepsSavedQueries() || t.allowsRestServices() || t.allowsJwtAuth());
        assertTrue(free.coversPod(ACME_DEV));
        assertFalse(free.coversPod(GLOBEX));

        License standard = new License(Tier.STANDARD, YEAR, "ACME", null);
        t = standard.effectiveTier(NOW);
        assertTrue(t.keepsHistory() && t.keepsSavedQueries() && t.isSinglePod());
        assertFalse(t.isRowLimited() || t.sessionHistoryOnly() || t.allowsRestServices());
        assertFalse(standard.coversPod(GLOBEX));

        for (Tier every : new Tier[] {Tier.PROFESSIONAL, Tier.ENTERPRISE}) {
            // A null pod binds the licence to no family, so it covers every pod.
            License pro = new License(every, YEAR, null, null);
            t = pro.effectiveTier(NOW);
            assertTrue(t.allowsRestServices() && t.allowsJwtAuth() && t.keepsSavedQueries());
            assertFalse(t.isRowLimited() || t.isSinglePod());
            assertTrue(pro.coversPod(ACME_DEV) && pro.coversPod(GLOBEX));
        }

        // UNREGISTERED allows nothing and never warns.
        t = License.UNREGISTERED.effectiveTier(NOW);
        assertFalse(t.isEntitled() || t.keepsHistory() || t.keepsSavedQueries() || t.allowsRestServices());
        assertNull(License.UNREGISTERED.warning(NOW));
    }

    @Test
    void aLapsedLicenseAllowsWhatFreeAllows() {
        Instant ends = NOW.plus(Duration.ofDays(3));
        License pro = new License(Tier.PROFESSIONAL, ends, null, null);
        // Thirty days before the end there is no warning. Three days before, the warning counts
        // the days.
        assertNull(pro.warning(NOW.minus(Duration.ofDays(30))));
        assertTrue(pro.warning(NOW).contains("in 3 days"), pro.warning(NOW));

        // At the end instant itself the licence has lapsed. The effective tier is FREE while
        // tier() still says PROFESSIONAL, and the warning becomes FDBC-2002.
        Tier lapsed = pro.effectiveTier(ends);
        assertEquals(Tier.FREE, lapsed);
        assertEquals(Tier.PROFESSIONAL, pro.tier());
        assertTrue(lapsed.isRowLimited() && lapsed.sessionHistoryOnly());
        assertFalse(lapsed.allowsRestServices() || lapsed.keepsSavedQueries());
        assertTrue(pro.warning(ends).startsWith("FDBC-2002: "), pro.warning(ends));
    }
}
