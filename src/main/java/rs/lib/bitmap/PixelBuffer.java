/*
 * Pairs an ARGB pixel array with its dimensions. TextureUtil fills it with width times height
 * entries; the constructor does not check the length.
 */
package rs.lib.bitmap;

/**
 * Pixels of a picture, one ARGB int a pixel, row by row.
 */
public class PixelBuffer {
    public final int width;
    public final int height;
    public final int[] pixels;

    public PixelBuffer(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
