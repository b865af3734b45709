/*
 * Boxes primitives by autoboxing and unboxes them, with the unwrap overloads delegating to the
 * xxxValue methods. Those methods accept any Number, so a wrapper of one type can be read as
 * another through the Number narrowing or widening conversions. The two-argument wrap for int and
 * long turns the given default into null. This mirrors the two-argument unwrap, which turns null
 * back into that default. The one-argument forms fall back to false, '\0', 0 or 0.0.
 */
package org.torvoria.fwk.util;

/**
 * Utility operations for primitive types.
 * <p>
 * Unwrap operations convert wrappers to primitive types. If null is passed, the respective default value is returned.
 */
public class PrimitiveUtils {

    /**
     * Throws even when reached by reflection, so only the static methods are meant to be used.
     */
    private PrimitiveUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps a primitive boolean.
     *
     * @return Boolean
     */
    public static Boolean wrap(boolean b) {
        return b;
    }

    public static boolean unwrap(Boolean b) {
        return booleanValue(b);
    }

    public static boolean unwrap(Boolean b, boolean def) {
        return booleanValue(b, def);
    }

    public static Byte wrap(byte b) {
        return b;
    }

    public static byte unwrap(Byte b) {
        return byteValue(b);
    }

    /**
     * The int default is cast to byte inside byteValue, so a default of 300 comes back as 44.
     */
    public static byte unwrap(Byte b, int def) {
        return byteValue(b, def);
    }

    public static Character wrap(char c) {
        return c;
    }

    public static char unwrap(Character c) {
        return charValue(c);
    }

    public static char unwrap(Character c, char def) {
        return charValue(c, def);
    }

    public static Integer wrap(int i) {
        return i;
    }

    public static Integer wrap(int i, int def) {
        // wrap(0, 0) gives null and wrap(5, 0) gives 5, so unwrap(wrap(i, def), def) always
        // returns i.
        return i != def ? wrap(i) : null;
    }

    public static int unwrap(Integer i) {
        return intValue(i);
    }

    public static int unwrap(Integer i, int def) {
        return intValue(i, def);
    }

    public static Long wrap(long l) {
        return l;
    }

    public static Long wrap(long l, long def) {
        // Same mapping as the int form: the value equal to def becomes null.
        return l != def ? wrap(l) : null;
    }

    public static long unwrap(Long l) {
        return longValue(l);
    }

    public static long unwrap(Long l, long def) {
        return longValue(l, def);
    }

    public static short unwrap(Short s) {
        return shortValue(s);
    }

    /**
     * The int default is cast to short, so a default of 70000 comes back as 4464.
     */
    public static short unwrap(Short s, int def) {
        return shortValue(s, def);
    }

    public static Double wrap(double d) {
        return d;
    }

    public static double unwrap(Double d) {
        return doubleValue(d);
    }

    public static double unwrap(Double d, double def) {
        return doubleValue(d, def);
    }

    public static float unwrap(Float f) {
        return floatValue(f);
    }

    public static float unwrap(Float f, float def) {
        return floatValue(f, def);
    }

    /**
     * Unwraps not null {@link Boolean} to it's primitive {@code boolean} value. If the {@code Boolean} argument is null, returns {@code false}.
     */
    public static boolean booleanValue(Boolean b) {
        return booleanValue(b, false);
    }

    /**
     * Unwraps not null {@link Boolean} to it's primitive {@code boolean} value. If the {@code Boolean} argument is null, returns {@code def}.
     */
    public static boolean booleanValue(Boolean b, boolean def) {
        return b != null ? b.booleanValue() : def;
    }

    public static char charValue(Character c) {
        // A null Character yields the zero char, not a space.
        return charValue(c, '\0');
    }

    public static char charValue(Character c, char def) {
        return c != null ? c.charValue() : def;
    }

    public static byte byteValue(Number n) {
        return byteValue(n, 0);
    }

    public static byte byteValue(Number n, int def) {
        // Narrowing uses Number.byteValue, so an Integer of 200 yields -56.
        return n != null ? n.byteValue() : (byte) def;
    }

    public static int intValue(Number n) {
        return intValue(n, 0);
    }

    public static int intValue(Number n, int def) {
        // A Double of 3.9 yields 3, because intValue truncates toward zero.
        return n != null ? n.intValue() : def;
    }

    public static long longValue(Number n) {
        return longValue(n, 0L);
    }

    public static long longValue(Number n, long def) {
        // A Double is truncated the same way; a Long passes through unchanged.
        return n != null ? n.longValue() : def;
    }

    public static short shortValue(Number n) {
        return shortValue(n, 0);
    }

    public static short shortValue(Number n, int def) {
        // Narrowing uses Number.shortValue, so an Integer of 40000 yields -25536.
        return n != null ? n.shortValue() : (short) def;
    }

    public static double doubleValue(Number n) {
        return doubleValue(n, 0.0);
    }

    public static double doubleValue(Number n, double def) {
        // A Long is widened to double, which can lose precision above 2^53.
        return n != null ? n.doubleValue() : def;
    }

    public static float floatValue(Number n) {
        return floatValue(n, 0f);
    }

    public static float floatValue(Number n, float def) {
        // A Double is narrowed to float, so precision beyond float range is rounded off.
        return n != null ? n.floatValue() : def;
    }

}
