package com.seldetra.license;

import com.seldetra.FdbcConstants;

import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * {@code SHOW LICENSE}: this machine's licence, what it allows and when it ends, and the
 * fingerprint that identifies the seat. Works on any connection, an unlicensed one included.
 */
public final class LicenseReport {

    /** The command with trailing {@code ;}s; case and spacing are free. */
    private static final Pattern COMMAND = Pattern.compile("\\s*SHOW\\s+LICENSE[\\s;]*", Pattern.CASE_INSENSITIVE);

    private LicenseReport() {
    }

    public static boolean isCommand(String statement) {
        // Only a whole statement matches: "SHOW LICENSE;" and " show  license ; ;" do, but "SHOW
        // LICENSES" does not.
        return statement != null && COMMAND.matcher(statement).matches();
    }

    /** The report as PROPERTY, VALUE rows. */
    public static List<String[]> rows() {
        License license;
        String status;
        try {
            // Uses verified() rather than current(), so the reason for a refusal can be shown.
            license = LicenseManager.verified();
            status = "Licensed";
        } catch (SQLException refused) {
            // The first line of the refusal is its code and summary, e.g. FDBC-2001: ... not registered ...
            license = License.UNREGISTERED;
            status = refused.getMessage().lines().findFirst().orElse("");
        }
        Instant now = Instant.now();
        Tier tier = license.effectiveTier(now);
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Status", status});
        // After expiry the tier in force is FREE, and the tier it was sold as is shown beside it.
        rows.add(new String[] {"Tier", tier + (tier != license.tier() ? "  (sold as " + license.tier() + ")" : "")});
        if (license.expiresAt() != null) {
            rows.add(new String[] {"Expires", license.expiresAt().toString()});
        }
        // The allowances are listed only when the tier in force entitles connecting.
        if (tier.isEntitled()) {
            rows.add(new String[] {"Pod", license.pod() != null ? license.pod()
                    : license.tier().isSinglePod() ? "not bound yet" : "every pod"});
            // The 200 here is fixed text, not read from the tier.
            rows.add(new String[] {"Row limit", tier.isRowLimited() ? "200 rows a query" : "none"});
            rows.add(new String[] {"Query history", tier.sessionHistoryOnly() ? "this session" : "yes"});
            rows.add(new String[] {"Saved queries", yes(tier.keepsSavedQueries())});
            rows.add(new String[] {"REST services", yes(tier.allowsRestServices())});
            rows.add(new String[] {"Certificate sign-on", yes(tier.allowsJwtAuth())});
        }
        String warning = license.warning(now);
        if (warning != null) {
            // Only the warning's first line goes into the row.
            rows.add(new String[] {"Warning", warning.lines().findFirst().orElse("")});
        }
        rows.add(new String[] {"Machine", MachineFingerprint.get()});
        // Names where the token is read from, never the token itself.
        rows.add(new String[] {"Token", LicenseStore.source()});
        rows.add(new String[] {"Driver", FdbcConstants.VERSION});
        return rows;
    }

    private static String yes(boolean allowed) {
        return allowed ? "yes" : "no";
    }
}
