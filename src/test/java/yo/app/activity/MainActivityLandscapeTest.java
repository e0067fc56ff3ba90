/*
 * Follows a photo landscape from picking it in the organizer grid to MainActivity's
 * landscapeLoadTask. The task must cut the zipped photo by its mask and show the result. When the
 * file or the photo is missing, it must instead end with an error and no picture, while the
 * activity stays open. setUp only restarts the app singletons, since this class does not extend
 * TestApp and starts no weather server.
 */
package yo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.TestApp.waitFor;
import static yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTaskTest.mask;
import static yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTaskTest.photo;
import static yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTaskTest.zip;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.ui.LandscapeOrganizerActivity;
import yo.lib.model.TestApp;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityLandscapeTest {
    @Before
    public void setUp() throws Exception {
        TestApp.restart();
    }

    @Test
    public void pickedPhotoLandscapeIsCutByItsMaskAndShown() throws Exception {
        // zip() returns the landscape id, which must later come back as the selected id.
        String uri = zip("lake", photo(1000, 500, false), mask(1000, 500));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The main screen is paused while the organizer is on top and resumed afterwards, and the
        // load is awaited only after the resume.
        main.pause();
        LandscapeOrganizerActivity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class).setup().get();
        GridView grid = (GridView) organizer.findViewById(R.id.grid);
        // Position 3 follows the three built-in landscapes, so it is the zipped lake.
        shadowOf(grid).performItemClick(3);
        // Runs the work the click posted before the selector states are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(grid.getChildAt(3).findViewById(R.id.selector).isActivated());
        assertFalse(grid.getChildAt(0).findViewById(R.id.selector).isActivated());
        main.resume();
        MainActivity a = main.get();
        waitFor(() -> a.landscapeLoadTask.isFinished());

        assertEquals(uri, LandscapeOrganizerActivity.getSelectedLandscapeId(a));
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.landscape)).getDrawable()).getBitmap();
        // 1000 px over the 470 px screen side: sample size 2
        assertEquals(500, b.getWidth());
        // Row 10 is cut away, so it is fully transparent. Row 240 is kept, fully opaque and
        // strongly red. Row 125 lies on the mask's edge, where alpha falls strictly between 0 and
        // 255. All three rows fit the 500 by 250 sampled bitmap.
        assertEquals(0, Color.alpha(b.getPixel(250, 10)));
        assertEquals(255, Color.alpha(b.getPixel(250, 240)));
        assertTrue(Color.red(b.getPixel(250, 240)) > 240);
        int edge = Color.alpha(b.getPixel(250, 125));
        assertTrue(edge > 0 && edge < 255);
    }

    @Test
    public void missingFileOrPhotoEndsTheLoadWithAnError() throws Exception {
        // The first id points at no file. The second is a zip with a mask but no photo. errors is
        // matched to ids by index.
        String[] ids = {"file:///nowhere/gone.zip", zip("nophoto", null, mask(10, 10))};
        String[] errors = {"file NOT found", "photo.jpg file missing"};
        for (int i = 0; i < 2; i++) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(LandscapeOrganizerActivity.PREF_SELECTED_LANDSCAPE, ids[i]).commit();
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> a.landscapeLoadTask.isFinished());
            // The check uses startsWith because the message may carry more detail after the fixed
            // text.
            assertTrue(a.landscapeLoadTask.getError().getMessage().startsWith(errors[i]));
            assertNull(((ImageView) a.findViewById(R.id.landscape)).getDrawable());
            assertFalse(a.isFinishing());
        }
    }
}
