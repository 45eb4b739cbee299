package com.fenvenex.utilities.sqlparser;

/**
 * A table named in a statement, with its alias (null or empty when it has none).
 */
public class SqlStatementTable {

    String name;
    String alias;

    public SqlStatementTable(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * The REST path of a service table, relative to the host: the "REST_" prefix is dropped and
     * every '_' becomes '/', so REST_fscmRestApi_resources_latest_cashBanks gives
     * fscmRestApi/resources/latest/cashBanks. An '_' inside a path segment cannot be told apart.
     */
    public String getUri() {
        // A name without the "REST_" prefix is used whole, so a plain table name gives a path that
        // is just that name.
        String uri = name.startsWith("REST_") ? name.substring("REST_".length()) : name;
        uri = uri.replace('_', '/');
        // A name such as "REST__x" leaves a leading '/' after the replace; all leading slashes are
        // dropped so the path stays relative.
        while (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        return uri;
    }

    public String toString() {
        // The alias is printed after one space only when it is non-empty, e.g. "T1 a" or just
        // "T1".
        return name + ((alias == null || alias.length() == 0) ? "" : " " + alias);
    }
}
