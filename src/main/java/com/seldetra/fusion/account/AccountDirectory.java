package com.seldetra.fusion.account;

import com.seldetra.core.log.FdbcLog;
import com.seldetra.core.util.Strings;
import com.seldetra.license.License;

import java.time.Instant;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pods this machine may sign on to with a certificate, as the licence service lists them for
 * the licence token. Certificate sign-on belongs to the tiers that allow it
 * ({@code allowsJwtAuth}); on any other, or without a token, there are none. A refusal or an
 * unreachable service also leaves none, and the connection signs in another way.
 */
public final class AccountDirectory {

    private static final Logger LOG = FdbcLog.of(AccountDirectory.class);

    /**
     * Volatile, so a source installed on one thread is seen by lookups on others. Until one is
     * installed, every lookup answers none.
     */
    private static volatile AccountSource source;

    private AccountDirectory() {
    }

    /** Where the accounts are asked for; the driver installs the licence service's. */
    public static void setSource(AccountSource accounts) {
        source = accounts;
    }

    /** Every account the licence may sign on with, now. */
    public static List<FusionAccount> all(License license, String token) {
        // Read once into a local, so a concurrent setSource cannot swap it between the null check
        // and the fetch.
        AccountSource from = source;
        if (from == null || license == null || !license.effectiveTier(Instant.now()).allowsJwtAuth() || Strings.isEmpty(token)) {
            return List.of();
        }
        try {
            return from.fetch(token);
        } catch (Exception e) {
            LOG.log(Level.INFO, "no certificate accounts: {0}", e.getMessage());
            return List.of();
        }
    }

    /** The account for this pod host, or null when there is none. */
    public static FusionAccount forHost(License license, String host, String token) {
        for (FusionAccount account : all(license, token)) {
            // Hosts match trimmed and in any letter case. A null host becomes the text "null"
            // instead of failing.
            if (account.host() != null && account.host().trim().equalsIgnoreCase(String.valueOf(host).trim())) {
                return account;
            }
        }
        return null;
    }
}
