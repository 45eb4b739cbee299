package com.seldetra.fusion.rest;

/**
 * The Fusion pillars whose REST services the driver shows, each as a services schema
 * ({@code SERVICES_<name>}) whose tables are the pillar's resources, listed in the pillar's book of
 * Oracle's REST documentation ({@code docs.oracle.com/en/cloud/saas/<area>/<book>/}).
 */
public enum Pillar {
    /**
     * The constant names are the schema suffixes, and the SCHEMA pattern in ServiceQueries lists
     * them by hand, so a new pillar must be added there as well.
     */
    FSCM("financials", "farfa"),
    HCM("human-resources", "farws"),
    SCM("supply-chain-and-manufacturing", "fasrp"),
    CRM("sales", "faaps"),
    P2P("procurement", "fapra"),
    PPM("project-management", "fapap");

    private final String area;
    private final String book;

    Pillar(String area, String book) {
        this.area = area;
        this.book = book;
    }

    /** The documentation area, e.g. {@code financials}. */
    public String area() {
        return area;
    }

    /** The REST book within the area, e.g. {@code farfa}. */
    public String book() {
        return book;
    }

    /** The services schema, e.g. {@code SERVICES_FSCM}. */
    public String schema() {
        // Built from the constant's name, so renaming a constant renames its schema, e.g. P2P
        // gives SERVICES_P2P.
        return "SERVICES_" + name();
    }
}
