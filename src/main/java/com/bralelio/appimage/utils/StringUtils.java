/*
 * Static string helpers: random strings, null-tolerant emptiness checks, URL-safe Base64 over
 * UTF-8, lenient int parsing and prefixing.
 */
package com.bralelio.appimage.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

public class StringUtils {
    private static final String CAPITAL_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final String SMALL_LETTERS = "abcdefghijklmnopqrstuvwxyz";

    private static final String NUMBERS = "0123456789";

    private static final String SYMBOLS = "!#\u00a4%&/()[]{}=?";

    private static final String ALL_CHARS = CAPITAL_LETTERS + SMALL_LETTERS + NUMBERS + SYMBOLS;

    private static final SecureRandom sRandom = new SecureRandom();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Each char is drawn uniformly by SecureRandom from the 76 characters of ALL_CHARS; a count of
     * zero or less throws.
     */
    public static String randomString(final int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("count must be larger than zero");
        }
        final char[] buf = new char[count];
        for (int idx = 0; idx < buf.length; ++idx) {
            buf[idx] = ALL_CHARS.charAt(sRandom.nextInt(ALL_CHARS.length()));
        }
        return new String(buf);
    }

    public static boolean isNotEmpty(final CharSequence text) {
        return text != null && text.length() > 0;
    }

    public static boolean isEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Uses the URL-safe alphabet with no line breaks, so the output can go into a URL or header;
     * base64Decode reverses it with the same flags.
     */
    public static String base64Encode(final String text) {
        return Base64.encodeToString(text.getBytes(UTF8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String base64Decode(final String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), UTF8);
    }

    /**
     * Null, empty or unparsable text all give 0, so a result of 0 cannot tell a real zero from bad
     * input.
     */
    public static int asInt(final String text) {
        if (isEmpty(text)) {
            return 0;
        }

        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    /**
     * For example, "path" with "/" gives "/path", and "/path" stays as it is. Null text, or a null
     * or empty prefix, returns the text unchanged.
     */
    public static String prependIfMissing(final String text, final String preprend) {
        if (text == null || !isNotEmpty(preprend) || text.startsWith(preprend)) {
            return text;
        }
        return preprend + text;
    }
}
