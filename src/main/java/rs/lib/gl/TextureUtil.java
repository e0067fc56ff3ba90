/*
 * Converts an Android Bitmap into a PixelBuffer of ARGB ints.
 */
package rs.lib.gl;

import android.graphics.Bitmap;

import rs.lib.bitmap.PixelBuffer;

public class TextureUtil {
    /**
     * Copies the pixels, so the bitmap may be recycled afterwards.
     */
    public static PixelBuffer toPixelBuffer(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // The stride equals the width, so rows are packed with no gaps: pixel (x, y) lands at
        // index y * width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return new PixelBuffer(width, height, pixels);
    }
}
