/*
 * Converts dp to whole pixels by screen density: 10 dp at density 1.5 gives 15.
 */
package yo.lib.radar.utils;

import android.content.Context;

public class LayoutUtils {
    public static int convertDipToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
