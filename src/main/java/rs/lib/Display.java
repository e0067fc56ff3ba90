/*
 * Reads the screen size in pixels from the application context's display metrics, reached through
 * the Platform singleton.
 */
package rs.lib;

/**
 * The screen of the device, in pixels.
 */
public class Display {
    /**
     * Before Platform.init() the context is null, so this call throws a NullPointerException.
     */
    public static int getScreenWidth() {
        return Platform.get().getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Platform.get().getContext().getResources().getDisplayMetrics().heightPixels;
    }
}
