package com.seldetra.fusion.rest;

import com.seldetra.core.err.FdbcError;

import java.sql.SQLException;

/** The licence's answer to a services schema that the tier in force does not read. */
public final class RestEntitlement {

    private RestEntitlement() {
    }

    /** FDBC-6022, naming the services schema that was asked for. */
    public static SQLException refusal(Pillar pillar) {
        // The detail reads, e.g., "SERVICES_HCM was asked for."
        return FdbcError.REST_SERVICES_NOT_LICENSED.with(pillar.schema() + " was asked for.").sql();
    }
}
