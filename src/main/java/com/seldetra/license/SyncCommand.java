package com.seldetra.license;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * {@code SYNC}, or {@code CHECKIN}: checks in with the licence service now, reporting the Fusion
 * pods this machine has seen and renewing its token.
 */
public final class SyncCommand {

    /** Either word alone, with trailing {@code ;}s; case and spacing are free. */
    private static final Pattern COMMAND = Pattern.compile("\\s*(?:SYNC|CHECKIN)[\\s;]*", Pattern.CASE_INSENSITIVE);

    private SyncCommand() {
    }

    public static boolean isSyncCommand(String statement) {
        // The whole statement must match, so "SYNC now" is not a sync command; null never is.
        return statement != null && COMMAND.matcher(statement).matches();
    }

    /** Checks in, and reports how it went as PROPERTY, VALUE rows. */
    public static List<String[]> run() {
        // The check-in runs first, so the pod count and fingerprint below are read after it.
        LicenseManager.Sync outcome = LicenseManager.syncNow();
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] {"Check-in", outcome.ok() ? "done" : "not done"});
        rows.add(new String[] {"Message", outcome.message()});
        // This counts the local pods.seen file, not what the service accepted.
        rows.add(new String[] {"Pods seen", String.valueOf(PodsSeen.hosts().size())});
        rows.add(new String[] {"Machine", MachineFingerprint.get()});
        return rows;
    }
}
