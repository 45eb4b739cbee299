package com.seldetra.core.util;

import java.util.Base64;

/**
 * Base64 as BI Publisher sends it: MIME style, with line breaks in the text.
 */
public final class Base64s {

    private Base64s() {
    }

    /**
     * The bytes of MIME base64 text; line breaks and other characters outside the alphabet are
     * skipped. Returns null, not an exception, when the text is not base64 (a bad length or
     * padding).
     */
    public static byte[] decodeMimeBytes(String text) {
        if (text == null) {
            return null;
        }
        try {
            // The MIME decoder skips line breaks that the basic decoder would reject. A bad length
            // or padding still throws and is turned into null.
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
