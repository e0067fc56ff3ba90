/*
 * Thin static wrappers over android.util.Log. The short calls write under one shared fixed tag,
 * and the tag-taking variants format their arguments first. The public flags and counters are
 * shared state for other code; nothing in this file reads or changes them.
 */
package rs.lib;

import java.util.Locale;

/**
 * Leveled logging on android.util.Log. print/log/info are informational, warning a warning,
 * severe/error/exception errors.
 */
public class Log {
    private static final String TAG = "yo";
    /**
     * Debug build; Platform.init() sets it from the application's debuggable flag.
     */
    public static boolean DEBUG = false;
    public static boolean isUnitTest = false;
    public static int startedTaskCount = 0;
    public static int runningTaskCount = 0;

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void debug(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args));
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void info(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void print(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void log(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void log(String message, Throwable e) {
        android.util.Log.i(TAG, message, e);
    }

    public static void log(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void warning(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void severe(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void error(Throwable e) {
        // The message is the throwable's toString, which gives its class name and message, and the
        // stack trace is attached as well.
        android.util.Log.e(TAG, String.valueOf(e), e);
    }

    public static void exception(Throwable e) {
        android.util.Log.e(TAG, "exception", e);
    }

    /**
     * Without arguments the text is passed on unformatted, so a literal percent sign does not make
     * String.format throw; for example, log(tag, "100%") is logged as it stands.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) return format;
        // Locale.US keeps the decimal separator a dot whatever the device locale, so %.1f of 2.5
        // gives 2.5, not 2,5.
        return String.format(Locale.US, format, args);
    }
}
