/*
 * Null-tolerant string helpers: a blank test and an integer parse that falls back to a default.
 */
package com.galmera.gameplus.utils;

public class StringUtils {
    public static boolean isNull(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * The default when the text is no integer.
     */
    public static int str2Int(String text, int defaultValue) {
        try {
            // Spaces are trimmed first, so " 42 " gives 42, while null or "4.2" give the default.
            return Integer.parseInt(text.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return defaultValue;
        }
    }
}
