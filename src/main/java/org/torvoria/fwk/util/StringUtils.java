package org.torvoria.fwk.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
        // Also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }

    /**
     * True for a string holding at least one non-whitespace character.
     */
    public static boolean isSet(String s) {
        return !isBlank(s);
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String trim(String s) {
        // Null stays null.
        return s != null ? s.trim() : null;
    }

    /**
     * The trimmed string, or null when nothing is left.
     */
    public static String trimToNull(String s) {
        String t = trim(s);
        // "  " gives null; " a " gives "a".
        return (t == null || t.isEmpty()) ? null : t;
    }
}
