package com.seldetra.core.util;

/**
 * The few string tests the driver makes everywhere.
 *
 * <p>"Empty" means null, "" or only whitespace throughout.</p>
 */
public final class Strings {

    private Strings() {
    }

    /** True for null, "" and text of whitespace only. */
    public static boolean isEmpty(String s) {
        // isBlank covers all whitespace, so "  " and "\t" count as empty.
        return s == null || s.isBlank();
    }

    /** True when there is text other than whitespace; the opposite of {@link #isEmpty}. */
    public static boolean isValid(String s) {
        return !isEmpty(s);
    }

    /** True for one or more ASCII digits and nothing else; "", null and " 1" are not. */
    public static boolean isDigits(String s) {
        // There is no trim, no sign and no length limit, so "-1" fails and a very long run of
        // digits passes.
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /** The value, or the fallback when the value is empty. */
    public static String orElse(String value, String fallback) {
        // A blank value falls back too. The fallback is returned as it is, even if it is null.
        return isEmpty(value) ? fallback : value;
    }

    /** The trimmed text, or null when nothing but whitespace is left. */
    public static String trimToNull(String s) {
        return isEmpty(s) ? null : s.trim();
    }
}
