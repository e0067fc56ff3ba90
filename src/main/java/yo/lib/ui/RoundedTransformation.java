/*
 * Picasso transformation that paints the source through a clamped bitmap shader into a rounded
 * rectangle. It draws on a new transparent ARGB bitmap of the same size, so pixels outside the
 * rectangle stay transparent. key() encodes both settings, so Picasso's cache keeps differently
 * rounded copies apart.
 */
package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a Picasso picture by radius, inset by margin on each side.
 */
public class RoundedTransformation implements Transformation {
    private final int myRadius;
    private final int myMargin;

    public RoundedTransformation(int radius, int margin) {
        myRadius = radius;
        myMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 100x100 source with margin 4 fills the rectangle from (4,4) to (96,96) with
        // the given corner radius, and the 4-pixel border stays transparent.
        new Canvas(output).drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);
        // Picasso wants the source recycled when a new bitmap is returned
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded(" + myRadius + "," + myMargin + ")";
    }
}
