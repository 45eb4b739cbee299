package com.seldetra.license;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The pod a Fusion host belongs to. Environments of a pod are the same pod: ACME, ACME-dev1 and
 * ACME-TEST are one family, ACME, which is what a single-pod licence is bound to.
 */
public final class PodFamily {

    /** A host in Oracle's commercial cloud, whose first label names the pod. */
    private static final Pattern FUSION = Pattern.compile(
            "([a-z0-9-]+)\\.(?:[a-z0-9-]+\\.)*(?:oraclecloud|oraclepdemos|oracledemos)\\.com\\.?",
            Pattern.CASE_INSENSITIVE);

    /** An environment word within the pod's name, with any number after it: -dev1, -TEST. */
    private static final Pattern ENVIRONMENT = Pattern.compile(
            "-(?:dev|test|tst|uat|qa|sit|stage|stg|pre|preprod|prod|prd|trn|train|training|sandbox|demo)\\d*(?=-|$)",
            Pattern.CASE_INSENSITIVE);

    private PodFamily() {
    }

    /**
     * The family of {@code host}, upper-cased, e.g. ACME for acme-dev1.fa.us2.oraclecloud.com; a
     * host that is not a Fusion pod comes back unchanged, and null stays null.
     */
    public static String of(String host) {
        if (host == null) {
            return null;
        }
        // matches() must cover the whole trimmed host; a trailing dot is allowed.
        Matcher m = FUSION.matcher(host.trim());
        if (!m.matches()) {
            // A host that is not a Fusion pod comes back as given: untrimmed, in its own case.
            return host;
        }
        // Oracle's own names put the environment mid-name too: fa-abcd-test-saasfaprod1.
        String family = ENVIRONMENT.matcher(m.group(1)).replaceAll("");
        // A label made only of environment words, e.g. -dev, would leave nothing, so the whole
        // label is kept instead.
        return (family.isEmpty() ? m.group(1) : family).toUpperCase(Locale.ROOT);
    }
}
