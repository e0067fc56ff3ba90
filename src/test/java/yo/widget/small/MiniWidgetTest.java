/*
 * Checks the mini widget for the home location: it shows the name, the temperature and a weather
 * icon. A tap on its background opens MainActivity with action "open" and locationId "#home".
 */
package yo.widget.small;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.widget.WidgetTestCase;

@RunWith(RobolectricTestRunner.class)
public class MiniWidgetTest extends WidgetTestCase {
    @Test
    public void showsCurrentWeatherAndOpensTheAppOnTap() throws Exception {
        int id = createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        assertEquals("London", text(id, R.id.location_name));
        assertEquals("12°", text(id, R.id.temperature));
        // mostly cloudy at noon
        ImageView icon = (ImageView) view(id, R.id.weather_icon);
        // Robolectric's shadow reports which resource the drawable was loaded from, so the check
        // is on the icon resource, not on pixels; weather_day_2 matches category 2, mostly cloudy.
        assertEquals(R.drawable.weather_day_2, shadowOf(icon.getDrawable()).getCreatedFromResId());

        Intent intent = tap(view(id, R.id.widget_background));
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("open", intent.getAction());
        // The extra is the literal "#home", not the location's id.
        assertEquals("#home", intent.getStringExtra("locationId"));
    }
}

