/*
 * Reads a picture's EXIF orientation tag from a stream and maps it to a clockwise rotation in
 * degrees.
 */
package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
    /**
     * The EXIF orientation of the picture in degrees clockwise: 0, 90, 180 or 270. Reads the
     * picture's header from the stream, so the caller has to rewind it before decoding.
     */
    public static int getRotation(InputStream in) throws IOException {
        // A missing tag reads as ORIENTATION_NORMAL. Mirrored and transposed orientations also
        // give 0, since only the three pure rotations have cases.
        switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
