/*
 * Puts the clock widgets on the shifted noon clock and checks what they show, what they launch and
 * which layout each picks for a given size. Expected times and dates are formatted from
 * TimeUtils.now() in Europe/London, so they match whatever the shifted clock reads.
 */
package yo.widget.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.AlarmClock;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.TestApp;
import yo.widget.WidgetTestCase;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest extends WidgetTestCase {
    private static String london(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        return format.format(TimeUtils.now());
    }

    @Test
    public void showsTimeWeatherAndForecastAndOpensAlarmsCalendarAndConfiguration() throws Exception {
        ComponentName calendar = new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(calendar);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A calendar activity with a VIEW and DEFAULT filter is registered, so a tap on the date
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(calendar, filter);
        int id = createWidget(ClockWidgetProvider.class, R.layout.clock_widget_layout);
        assertEquals(london("HH:mm"), text(id, R.id.time));
        assertEquals(london("EEE, d MMM"), text(id, R.id.date));
        assertEquals("London", text(id, R.id.location_name));
        // Values from the test server's current weather for London.
        assertEquals("12°", text(id, R.id.temperature));
        assertEquals("5 m/s SW", text(id, R.id.wind));
        // the forecast at the next 3-hour marks of London's time (GMT in winter)
        TestApp.waitFor(() -> !text(id, R.id.forecast).isEmpty());
        boolean summer = TimeZone.getTimeZone("Europe/London").inDaylightTime(TimeUtils.now());
        // The marks are 15:00, 18:00 and 21:00 local time in both seasons. In summer they fall an
        // hour earlier in GMT, so different forecast points and temperatures are picked.
        assertEquals(summer ? "15:00 12°  18:00 13°  21:00 12°" : "15:00 13°  18:00 12°  21:00 10°", text(id, R.id.forecast));

        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(view(id, R.id.time)).getAction());
        assertEquals(calendar, tap(view(id, R.id.date)).getComponent());
        Intent config = tap(view(id, R.id.btn_configuration));
        assertEquals(ClockWidgetConfigurationActivity.class.getName(), config.getComponent().getClassName());

        resize(id, 250, 145);
        // A height of 145 dp selects the 145 layout.
        assertEquals(R.layout.clock_widget_layout_145, layoutOf(id));
    }

    @Test
    public void smallClockTakesItsWideLayoutFrom300x58dp() throws Exception {
        int id = createWidget(SmallClockWidgetProvider.class, R.layout.clock_small_widget_layout);
        assertEquals(R.layout.clock_small_widget_layout, layoutOf(id));
        resize(id, 300, 58);
        // 300 x 58 switches to the wide layout, but 299 x 145 goes back: a width of 300 is the
        // threshold, and the extra height does not help.
        assertEquals(R.layout.clock_small_widget_layout_58, layoutOf(id));
        resize(id, 299, 145);
        assertEquals(R.layout.clock_small_widget_layout, layoutOf(id));
    }
}
