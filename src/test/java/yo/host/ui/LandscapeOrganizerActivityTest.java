/*
 * Opens the landscape organizer from the main screen's menu and checks its grid: three built-in
 * landscapes plus one zipped landscape, thumbnails replacing placeholders, which tile carries the
 * selection, and that Up leads to MainActivity. The zip and its thumbnail file are written into
 * the app's landscape storage before the organizer starts, so that the grid lists them.
 */
package yo.host.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.TestApp.waitFor;
import static yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTaskTest.zip;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.lib.model.TestApp;
import yo.lib.skyeraser.core.StoragePaths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeOrganizerActivityTest {
    @Test
    public void opensFromTheMainScreenShowsTheLandscapesAndGoesUp() throws Exception {
        TestApp.restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No photo and no mask are needed here: only the listing and the thumbnail are exercised.
        zip("garden", null, null);
        Bitmap thumb = Bitmap.createBitmap(40, 28, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(Color.MAGENTA);
        // The thumbnail is written next to the zip in storage folder 3, under the zip's name plus
        // this suffix. Its magenta fill makes it recognisable in the pixel check further down.
        FileOutputStream out = new FileOutputStream(new File(new StoragePaths(main).getDirPath(3), "garden.zip.thumb_new"));
        thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        shadowOf(main).clickMenuItem(R.id.landscapes);
        // The organizer is built from the intent the menu click started, so it opens exactly as
        // the menu opens it.
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = (GridView) organizer.findViewById(R.id.grid);
        // The grid holds three built-in landscapes plus garden.
        assertEquals(4, grid.getChildCount());
        assertEquals("garden", ((TextView) grid.getChildAt(3).findViewById(R.id.text)).getText().toString());
        // the placeholders give way to the thumbnails
        waitFor(() -> {
            // Picasso waits for the views' first draw: let frames pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < 4; i++) {
                // Every one of the four tiles must hold a BitmapDrawable before the wait ends.
                if (!(((ImageView) grid.getChildAt(i).findViewById(R.id.picture)).getDrawable() instanceof BitmapDrawable)) return false;
            }
            return true;
        });
        // Pixel (20, 20) lies inside the 40 by 28 thumbnail, so it must be magenta.
        assertEquals(Color.MAGENTA, ((BitmapDrawable) ((ImageView) grid.getChildAt(3).findViewById(R.id.picture)).getDrawable()).getBitmap().getPixel(20, 20));
        // nothing chosen yet: the first built-in landscape is the selected one
        assertTrue(grid.getChildAt(0).findViewById(R.id.selector).isActivated());
        // the chosen landscape is gone: none is selected
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(LandscapeOrganizerActivity.PREF_SELECTED_LANDSCAPE, "file:///gone.zip").commit();
        // A new organizer reads the preference when it is created. The organizer built earlier is
        // not checked again.
        GridView again = (GridView) Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().get().findViewById(R.id.grid);
        assertFalse(again.getChildAt(0).findViewById(R.id.selector).isActivated());

        // Up is handled and leads to the main screen (Robolectric does not carry out navigateUpTo itself)
        assertTrue(shadowOf(organizer).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(organizer).getComponent().getClassName());
    }
}
