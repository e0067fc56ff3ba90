/*
 * Small static helpers: null-tolerant equality, random hex tokens, a null check, a throwable with
 * its stack trace as text, and rounding to a bitmap sample size.
 */
package rs.lib.util;

import java.util.UUID;

public class ObjectUtils {

    public static boolean equal(Object a, Object b) {
        // Two nulls are equal, and a null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    public static String randomToken() {
        // A random UUID's 36 characters lose their four dashes, which leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void checkNotNull(Object value, String message) {
        if (value == null) throw new NullPointerException(message);
    }

    public static String describe(Throwable e) {
        StringBuilder sb = new StringBuilder(String.valueOf(e));
        for (StackTraceElement element : e.getStackTrace()) {
            sb.append("\n    at ").append(element);
        }
        return sb.toString();
    }

    /**
     * The largest power of two not above value, and 1 for values below 2 (BitmapFactory's
     * inSampleSize).
     */
    public static int toSampleSize(int value) {
        // For example, 6 gives 4 and 8 gives 8, while 0 and any negative value give 1.
        return value < 2 ? 1 : Integer.highestOneBit(value);
    }
}
