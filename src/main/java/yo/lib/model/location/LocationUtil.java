/*
 * Normalizes place ids so map keys, stored ids and lookups compare equal.
 */
package yo.lib.model.location;

import java.util.Locale;

public class LocationUtil {
    /**
     * Ids are compared trimmed and in lower case, as the database lookup ignores case. Null stays
     * null.
     */
    public static String normalizeId(String id) {
        // Locale.US keeps lower-casing independent of the device locale; example: " London "
        // becomes "london".
        return id == null ? null : id.trim().toLowerCase(Locale.US);
    }
}
