package com.seldetra.license;

/**
 * The licence tiers and what each allows, as the licence texts of {@code FdbcError} (2xxx, 5015,
 * 6020-6022, 7010) describe them.
 *
 * <pre>
 *   NONE          unregistered: nothing is licensed
 *   FREE          one pod, 200 rows a query, query history for the current session; also what
 *                 a licence allows once it has lapsed
 *   STANDARD      one pod, query history and saved queries
 *   PROFESSIONAL  every pod, REST services, certificate sign-on
 *   ENTERPRISE    as PROFESSIONAL
 * </pre>
 */
public enum Tier {
    /**
     * A tier added here is entitled, and keeps history and saved queries, through isEntitled. It
     * gets REST, JWT and every pod only where it is named below.
     */
    NONE, FREE, STANDARD, PROFESSIONAL, ENTERPRISE;

    /** True for a registered tier, FREE included. */
    public boolean isEntitled() {
        return this != NONE;
    }

    /** True where results stop at 200 rows: FREE. */
    public boolean isRowLimited() {
        // NONE is not row-limited by this check; it is not entitled at all.
        return this == FREE;
    }

    /** True for FREE and STANDARD, which cover ONE pod (its environments are the same pod). */
    public boolean isSinglePod() {
        // NONE is neither single-pod nor multi-pod here.
        return this == FREE || this == STANDARD;
    }

    /** The services schemas: PROFESSIONAL and above. */
    public boolean allowsRestServices() {
        return this == PROFESSIONAL || this == ENTERPRISE;
    }

    /** Certificate (JWT) sign-on to the pods: PROFESSIONAL and ENTERPRISE. */
    public boolean allowsJwtAuth() {
        return this == PROFESSIONAL || this == ENTERPRISE;
    }

    /** Query history: every registered tier. */
    public boolean keepsHistory() {
        return isEntitled();
    }

    /** Saved queries: STANDARD and above. */
    public boolean keepsSavedQueries() {
        // This is true for STANDARD, PROFESSIONAL and ENTERPRISE.
        return isEntitled() && this != FREE;
    }

    /** FREE shows the history of the current session only. */
    public boolean sessionHistoryOnly() {
        return this == FREE;
    }
}
