/*
 * Finds sunrise and sunset text for a MomentModel by sampling Location.isNightAtGmt over the
 * moment's local day, one minute at a time.
 */
package yo.lib.model.location.moment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sunrise and sunset at the model's location on the moment's local day, as local "HH:mm", or "-"
 * on a day without one (polar day or night).
 */
public class MomentModelUtil {
    private static final long MINUTE_MS = 60 * 1000L;
    private static final long DAY_MS = 24 * 60 * MINUTE_MS;

    public static String formatSunrise(MomentModel model) {
        return findSunCrossing(model, false);
    }

    public static String formatSunset(MomentModel model) {
        return findSunCrossing(model, true);
    }

    /**
     * Walks the local day minute by minute for the first change to day (sunrise) or to night
     * (sunset).
     */
    private static String findSunCrossing(MomentModel model, boolean toNight) {
        // Floors local time to local midnight; example: 1.5 days of local ms gives the start of
        // day 1.
        long day = model.moment.getLocalTimeMs() / DAY_MS * DAY_MS;
        // Hours to ms, used to turn local times back into GMT; example: a zone of 2 gives
        // 7,200,000 ms, so local 12:00 is checked as 10:00 GMT.
        long offset = (long) (model.moment.getTimeZone() * 60 * MINUTE_MS);
        boolean wasNight = model.location.isNightAtGmt(new Date(day - offset));
        // Checks each minute after midnight up to 23:59, at most 1,439 calls.
        for (long t = day + MINUTE_MS; t < day + DAY_MS; t += MINUTE_MS) {
            boolean night = model.location.isNightAtGmt(new Date(t - offset));
            // Only a change in the wanted direction counts, so an earlier sunset is passed over
            // when looking for sunrise.
            if (night != wasNight && night == toNight) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                // t is in local ms, so formatting it in GMT prints the local clock.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                return format.format(new Date(t));
            }
            wasNight = night;
        }
        // Also the result for a place without info, as isNightAtGmt is then always false.
        return "-";
    }
}
