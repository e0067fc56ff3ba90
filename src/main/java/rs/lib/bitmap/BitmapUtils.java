/*
 * Rotates a bitmap into a new one and frees the source's pixels, so the caller must use only the
 * returned bitmap.
 */
package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
    /**
     * Returns the bitmap itself for 0 degrees, otherwise a new mutable bitmap turned clockwise;
     * the source is then recycled.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering is on, and for 90 or 270 degrees the sides swap: a 400x300 source gives a
        // 300x400 result.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }
}
