/*
 * Builds photo landscape zips in the app's photo-landscape folder and loads them with
 * PhotoLandscapeTextureLoadTask. photo, mask and zip create the inputs in memory. load runs the
 * task to the end, asserts that there is no error and that the process holds no open descriptor on
 * the zip, then returns the texture's pixels. The tests cover the power-of-two sample size, EXIF
 * rotation and how readMask sizes a mask to the picture.
 */
package yo.lib.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static yo.lib.model.TestApp.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.r.BaseTexture;
import rs.lib.r.TextureTask;
import yo.lib.skyeraser.core.StoragePaths;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * NATIVE graphics mode makes Bitmap really encode and decode images, so the sizes read back from
 * the JPEG and PNG data are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoLandscapeTextureLoadTaskTest {
    // An APP1 segment with EXIF orientation 6 (turn 90 degrees clockwise)
    private static final int[] EXIF_90 = {0xFF, 0xE1, 0, 0x22, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 0x2A, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};

    /** A red JPEG photo, turned by EXIF when exif90. */
    public static byte[] photo(int w, int h, boolean exif90) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFFFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        if (!exif90) {
            return jpeg;
        }
        out.reset();
        // The segment goes right after the first two bytes, the JPEG start-of-image marker, and
        // before everything the encoder wrote.
        out.write(jpeg, 0, 2);
        for (int x : EXIF_90) {
            out.write(x);
        }
        out.write(jpeg, 2, jpeg.length - 2);
        return out.toByteArray();
    }

    /** A PNG mask whose top half is opaque. */
    public static byte[] mask(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A default Paint fills opaque black and a new ARGB_8888 bitmap starts transparent, so the
        // rows from h / 2 down stay clear; for h = 125 the opaque rows are 0 to 61.
        new Canvas(b).drawRect(0, 0, w, h / 2, new Paint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A zip in the user's landscape folder, without null entries. Returns its URI. */
    public static String zip(String name, byte[] photo, byte[] mask) throws IOException {
        // A second zip with the same name overwrites the first; readMask's test relies on this for
        // its second mask.
        File file = new File(new StoragePaths(RuntimeEnvironment.getApplication()).getDirPath(StoragePaths.PHOTO_LANDSCAPES), name + ".zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        if (photo != null) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(photo);
        }
        if (mask != null) {
            out.putNextEntry(new ZipEntry("mask.png"));
            out.write(mask);
        }
        // Closing finishes the last entry and writes the zip's central directory, without which
        // ZipFile could not open the file.
        out.close();
        return Uri.fromFile(file).toString();
    }

    private static PixelBuffer load(String uri) throws Exception {
        BaseTexture texture = new BaseTexture();
        TextureTask task = new PhotoLandscapeTextureLoadTask.Builder(texture, new LandscapeInfo(uri)).create();
        task.start();
        waitFor(task::isFinished);
        assertEquals(null, task.getError());
        // the zip is closed
        String path = new File(Uri.parse(uri).getPath()).getCanonicalPath();
        // Each entry under /proc/self/fd is a link to what that descriptor has open. None may
        // point at the zip, so the task must close it even when it succeeds.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                assertNotEquals(path, Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return texture.getPixelBuffer();
    }

    @Test
    public void sampleSizeIsTheScreenFitTakenToAPowerOfTwo() throws Exception {
        // the screen's longer side is 470 px: 300 / 470 = 0, which gives 1 (MainActivityLandscapeTest: 2)
        assertEquals(300, load(zip("small", photo(300, 200, false), mask(300, 200))).width);
        assertEquals(1, PhotoLandscapeTextureLoadTask.toNearestPower2(0, false));
        // The flag sets the direction: 5 goes down to 4 or up to 8, while an exact power such as 4
        // stays as it is.
        assertEquals(4, PhotoLandscapeTextureLoadTask.toNearestPower2(5, false));
        assertEquals(8, PhotoLandscapeTextureLoadTask.toNearestPower2(5, true));
        assertEquals(4, PhotoLandscapeTextureLoadTask.toNearestPower2(4, true));
    }

    @Test
    public void exifRotationTurnsThePhoto() throws Exception {
        PixelBuffer b = load(zip("turned", photo(1000, 500, true), mask(1000, 500)));
        // Turned, 1000 x 500 becomes 500 x 1000; 1000 / 470 = 2, already a power of two, so it is
        // halved to 250 x 500.
        assertEquals(250, b.width);
        assertEquals(500, b.height);
    }

    @Test
    public void smallMaskIsScaledUpToThePhotoAndLargeMaskIsSampledDown() throws Exception {
        String uri = zip("masks", null, mask(250, 125));
        PhotoLandscapeTextureLoadTask task = (PhotoLandscapeTextureLoadTask) new PhotoLandscapeTextureLoadTask.Builder(new BaseTexture(), new LandscapeInfo(uri)).create();
        ZipFile zipFile = new ZipFile(Uri.parse(uri).getPath());
        Bitmap picture = Bitmap.createBitmap(500, 250, Bitmap.Config.ARGB_8888);
        // The 250 x 125 mask is scaled up to the picture's 500 px width.
        assertEquals(500, task.readMask(zipFile, zipFile.getEntry("mask.png"), picture, 0).getWidth());
        zipFile.close();
        // 1500 / 500 = 3, down to the power of two 2
        zipFile = new ZipFile(Uri.parse(zip("masks", null, mask(1500, 750))).getPath());
        assertEquals(750, task.readMask(zipFile, zipFile.getEntry("mask.png"), picture, 0).getWidth());
    }
}
