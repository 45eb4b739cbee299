package com.seldetra.support;

import com.seldetra.core.err.FdbcError;
import com.seldetra.license.LicenseStore;

import java.io.IOException;
import java.sql.SQLException;

/**
 * The support calls of this machine: each is made with the licence token held now, and the plan's
 * balance is kept between calls until a change to the tickets makes it stale.
 */
public final class SupportSession {

    /**
     * Guarded by the class lock through the synchronized methods; null means the next balance call
     * fetches.
     */
    private static SupportClient.Balance kept;

    private SupportSession() {
    }

    /** One call of the support service. */
    @FunctionalInterface
    public interface Call<T> {
        T on(SupportClient client) throws IOException, SupportClient.Refused;
    }

    /** The plan's balance: the one kept, unless {@code fresh} or there is none yet. */
    public static synchronized SupportClient.Balance balance(boolean fresh) throws IOException, SupportClient.Refused {
        if (fresh || kept == null) {
            // The call runs inside the lock, so callers that arrive together wait for one fetch
            // instead of each making their own.
            kept = run(SupportClient::balance);
        }
        return kept;
    }

    /** Forgets the kept balance, after a change to the tickets. */
    public static synchronized void invalidate() {
        kept = null;
    }

    /**
     * Makes a call with this machine's licence token.
     *
     * @throws SupportClient.Refused the service's refusal, or {@code not_registered} (FDBC-7011)
     *         when this machine holds no token, {@code license_unreadable} when it cannot be read
     */
    public static <T> T run(Call<T> call) throws IOException, SupportClient.Refused {
        String token;
        try {
            // Read on every call, so a licence registered or replaced takes effect on the next
            // call without a restart.
            token = LicenseStore.read();
        } catch (SQLException e) {
            // Refusals made here, not by the service, carry no retry delay.
            throw new SupportClient.Refused("license_unreadable", e.getMessage(), 0);
        }
        if (token == null) {
            throw new SupportClient.Refused("not_registered", FdbcError.SUPPORT_NOT_REGISTERED.message(), 0);
        }
        return call.on(new SupportClient(token));
    }
}
