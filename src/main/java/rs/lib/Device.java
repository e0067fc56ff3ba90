/*
 * Process-wide flag that tells phone-sized screens from tablet-sized ones.
 */
package rs.lib;

public class Device {
    /**
     * Set by Platform.init(): true when the smallest screen side is under 600 dp.
     */
    public static boolean isPhone = true;
}
