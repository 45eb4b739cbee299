package com.seldetra.core.url;

/**
 * A connection URL as {@link JdbcUrlParser} reads it.
 *
 * @param host            the Fusion host; null for a sign-in host, which names no instance
 * @param port            the port, "443" unless the URL gave another
 * @param database        the service name after the '/', or null
 * @param pasted          the browser address pasted in place of a JDBC URL, or null
 * @param needsResolution true when the address is a sign-in host that must first be resolved
 *                        to the instance it leads to
 */
public record JdbcUrl(String host, String port, String database, String pasted,
        boolean needsResolution) {
}
