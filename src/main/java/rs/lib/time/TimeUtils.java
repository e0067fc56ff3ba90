/*
 * Keeps a process-wide clock correction in minutes and builds a fresh GMT formatter for every
 * format or parse call, so the Date fields read the same in any device zone. The parse helpers
 * report null or malformed text as null instead of throwing.
 */
package rs.lib.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. A location's local time is kept as a Date whose GMT fields read the location's
 * wall clock (see Moment); formatDate/formatTime, their parse twins and compareDays work on those
 * fields.
 */
public class TimeUtils {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    /**
     * Added to the device clock by now(); it is set from outside through setGmtCorrectionMin().
     */
    private static int ourGmtCorrectionMin = 0;

    /**
     * The device's clock corrected by the difference to the weather server's clock.
     */
    public static Date now() {
        // Example: a correction of -5 makes now() five minutes behind System.currentTimeMillis().
        return new Date(System.currentTimeMillis() + ourGmtCorrectionMin * 60 * 1000L);
    }

    public static int getGmtCorrectionMin() {
        return ourGmtCorrectionMin;
    }

    public static void setGmtCorrectionMin(int value) {
        ourGmtCorrectionMin = value;
    }

    public static Date cloneDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public static long toMinutes(Date date) {
        // Integer division truncates toward zero, dropping seconds; times before the epoch round
        // up to the next minute.
        return date.getTime() / (60 * 1000);
    }

    /**
     * Reads the server's GMT time, "yyyy-MM-ddTHH:mm:ss" (any suffix is ignored), shifted by the
     * device's time zone offset of now, as WeatherCache shifts its now. Null when the text is null
     * or not in that form.
     */
    public static Date parse(String s) {
        Date gmt = parseTime(s);
        // getTimezoneOffset gives the minutes to add to device local time to reach GMT, for
        // example -120 on a device at GMT+2, so 12:00 GMT is stored as 10:00.
        return gmt == null ? null : new Date(gmt.getTime() + new Date().getTimezoneOffset() * 60 * 1000L);
    }

    public static String formatDate(Date date) {
        return date == null ? null : gmtFormat("yyyy-MM-dd").format(date);
    }

    public static Date parseDate(String s) {
        return parseGmt("yyyy-MM-dd", s);
    }

    public static String formatTime(Date date) {
        return date == null ? null : gmtFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    public static Date parseTime(String s) {
        return parseGmt("yyyy-MM-dd'T'HH:mm:ss", s);
    }

    /**
     * Compares the days of a and b: negative, 0 (the same day) or positive.
     */
    public static int compareDays(Date a, Date b) {
        // Both times are cut to whole GMT days since the epoch, so 23:59 and 00:01 of the next day
        // compare as -1 even though they are two minutes apart.
        return Long.compare(Math.floorDiv(a.getTime(), DAY_MS), Math.floorDiv(b.getTime(), DAY_MS));
    }

    private static Date parseGmt(String pattern, String s) {
        if (s == null) return null;
        try {
            // SimpleDateFormat.parse reads from the start and ignores trailing text, which is why
            // a suffix passes.
            return gmtFormat(pattern).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat gmtFormat(String pattern) {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe;
        // Locale.US fixes the digits and field names.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
