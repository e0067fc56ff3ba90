/*
 * Maps a folder number to an absolute path under the app's files directory and creates the folder
 * on each call. Example: PHOTO_LANDSCAPES gives the path files/skyeraser/1.
 */
package yo.lib.skyeraser.core;

import android.content.Context;

import java.io.File;

/**
 * Folders of the sky eraser in the app's files directory, one a number: the user's photo landscapes
 * (zips of photo.jpg and mask.png) and their thumbnails.
 */
public class StoragePaths {
    public static final int PHOTO_LANDSCAPES = 1;

    private final Context myContext;

    public StoragePaths(Context context) {
        myContext = context;
    }

    /**
     * The folder is created when missing.
     */
    public String getDirPath(int dir) {
        File file = new File(myContext.getFilesDir(), "skyeraser" + File.separator + dir);
        // mkdirs returns false when the folder already exists, so its result is not checked.
        file.mkdirs();
        return file.getAbsolutePath();
    }
}
