/*
 * Reads display facts from a Context's resources: the display's size in pixels and whether the
 * screen layout counts as large or bigger.
 */
package rs.lib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DeviceUtils {
    /**
     * {width, height} of the display in pixels.
     */
    public static int[] getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static boolean isLargeScreen(Context context) {
        // Keeps only the size bits of screenLayout; the size constants rise with size, so an
        // xlarge screen passes too.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
