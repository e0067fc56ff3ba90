/*
 * Holds the latest PixelBuffer handed to it. Setting a buffer replaces the previous one, and
 * getPixelBuffer() returns null until a buffer has been set.
 */
package rs.lib.r;

import rs.lib.bitmap.PixelBuffer;

/**
 * Stands in for the renderer's GL texture: there is no GL stage here, so the texture just keeps
 * the PixelBuffer it is given, and the main screen shows it as a Bitmap.
 */
public class BaseTexture {
    private PixelBuffer myPixelBuffer;

    public void setPixelBuffer(PixelBuffer pixelBuffer) {
        myPixelBuffer = pixelBuffer;
    }

    public PixelBuffer getPixelBuffer() {
        return myPixelBuffer;
    }
}
