/*
 * Detects the free edition by asking the PackageManager for the info of its package.
 */
package yo.host.model.edition;

import android.content.pm.PackageManager;

import rs.lib.Platform;

/**
 * This is the full edition; the free one is a separate package that may be installed beside it.
 */
public class EditionInfo {
    private static final String FREE_PACKAGE = "yo.app.free";

    public static boolean isFreeEditionInstalled() {
        try {
            // Only the lookup matters: a package that is not installed throws
            // NameNotFoundException, which gives false.
            Platform.get().getContext().getPackageManager().getPackageInfo(FREE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
