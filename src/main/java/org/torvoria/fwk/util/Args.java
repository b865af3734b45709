/*
 * Argument checks that throw IllegalArgumentException with the caller's message when a value
 * fails, and otherwise return the value so a check can sit inline in an assignment or call. The
 * string checks go through StringUtils.trimToNull, so their outcome depends on the trimmed form.
 */
package org.torvoria.fwk.util;

import java.util.Collection;
import java.util.Map;

public final class Args {

    /**
     * Throws even when reached by reflection, so the class is used only through its static
     * methods.
     */
    private Args() {
        throw new UnsupportedOperationException();
    }

    public static <T> T notNull(T o, String msg) throws IllegalArgumentException {
        if (o == null) throw new IllegalArgumentException(msg);
        return o;
    }

    public static String notEmpty(String s, String msg) throws IllegalArgumentException {
        // Returns the result of StringUtils.trimToNull, not the argument as passed.
        return notNull(StringUtils.trimToNull(s), msg);
    }

    public static String nullOrEmpty(String s, String msg) throws IllegalArgumentException {
        String trimmed = StringUtils.trimToNull(s);
        // Inverse of the string notEmpty: fails when trimming leaves text, and on success always
        // returns null.
        if (trimmed != null) throw new IllegalArgumentException(msg);
        return null;
    }

    public static <T> Collection<T> notEmpty(Collection<T> c, String msg) {
        if (c == null || c.isEmpty()) throw new IllegalArgumentException(msg);
        return c;
    }

    public static <T> T[] notEmpty(T[] a, String msg) {
        if (a == null || a.length == 0) throw new IllegalArgumentException(msg);
        return a;
    }

    public static <K, V> Map<K, V> notEmpty(Map<K, V> m, String msg) {
        if (m == null || m.isEmpty()) throw new IllegalArgumentException(msg);
        return m;
    }

    public static int positive(int n, String msg) throws IllegalArgumentException {
        // Zero fails here but passes nonNegative; for example positive(0, msg) throws while
        // nonNegative(0, msg) returns 0.
        if (n <= 0) throw new IllegalArgumentException(msg);
        return n;
    }

    public static int nonNegative(int n, String msg) throws IllegalArgumentException {
        if (n < 0) throw new IllegalArgumentException(msg);
        return n;
    }

    public static long positive(long l, String msg) throws IllegalArgumentException {
        if (l <= 0) throw new IllegalArgumentException(msg);
        return l;
    }

    public static long nonNegative(long l, String msg) throws IllegalArgumentException {
        if (l < 0) throw new IllegalArgumentException(msg);
        return l;
    }

}
