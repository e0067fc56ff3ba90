/*
 * Checks the forecast widget with home set to location "2988507": at its first size it shows only
 * day cells, and after a resize it also shows the time row, colouring each cell by its weather
 * category. The steps run in a fixed order and each one builds on the state left by the last. A
 * tap on a day moves the selection there and lists that day's times. A tap on one of those times
 * moves the moment within it. Finally, the Options button in the last day cell opens the
 * configuration activity.
 */
package yo.widget.forecast;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.TestApp;
import yo.widget.WidgetTestCase;

/**
 * Paris (the stub server has 4 days of its forecast) as the home.
 */
@RunWith(RobolectricTestRunner.class)
public class ForecastWidgetTest extends WidgetTestCase {
    /**
     * Category 1 is the colour the checks pair with clear weather, 2 with mostly cloudy and 3 with
     * overcast. The boolean gives the dark variant, which every cell has except the selected one.
     */
    private static final int CLEAR = ForecastWeatherUtil.getCategoryColor(1, false);
    private static final int DARK_CLEAR = ForecastWeatherUtil.getCategoryColor(1, true);
    private static final int MOSTLY_CLOUDY = ForecastWeatherUtil.getCategoryColor(2, false);

    /**
     * Gives child i of the container view `row` in widget `id`. It throws ClassCastException if
     * `row` is not a ViewGroup.
     */
    private View cell(int id, int row, int i) {
        return ((ViewGroup) view(id, row)).getChildAt(i);
    }

    /**
     * The background must be a ColorDrawable; any other drawable throws here and fails the test.
     */
    private int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * The search is scoped to one cell because every cell repeats the same ids, such as
     * temperature and title.
     */
    private String text(View cell, int viewId) {
        return ((TextView) cell.findViewById(viewId)).getText().toString();
    }

    @Test
    public void showsDaysAndTimesAndMovesTheSelectionOnTap() throws Exception {
        // The home must be set before createWidget so that the widget is first built for this
        // location.
        Host.getInstance().getModel().getLocationManager().setHomeId("2988507");
        int id = createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        // 264 dp of the 320 dp display: live day, 2 days, buttons; no room for time cells
        assertEquals(4, ((ViewGroup) view(id, R.id.day_cells)).getChildCount());
        // At this size the time row is hidden, not just empty.
        assertEquals(View.GONE, view(id, R.id.time_cells).getVisibility());

        // The larger size makes room for a fourth day cell and the time row, but the new cells
        // fill in later.
        resize(id, 280, 200);
        // The third next day's noon reading (10°) is the last value to appear, so once it is there
        // the counts and colours below are stable.
        TestApp.waitFor(() -> text(cell(id, R.id.day_cells, 3), R.id.temperature).equals("10°"));
        // Five cells: the live day at 0, the next three days at 1 to 3, and the buttons cell at 4.
        assertEquals(5, ((ViewGroup) view(id, R.id.day_cells)).getChildCount());
        View live = cell(id, R.id.day_cells, 0);
        assertEquals("7°", text(live, R.id.temperature));
        // The live day starts selected, so it has the light clear colour rather than DARK_CLEAR.
        assertEquals(CLEAR, color(live));
        // the noons of the next days: overcast 6°, mostly cloudy 8°, clear 10°; the dark colours
        assertEquals("6°", text(cell(id, R.id.day_cells, 1), R.id.temperature));
        assertEquals(ForecastWeatherUtil.getCategoryColor(3, true), color(cell(id, R.id.day_cells, 1)));
        assertEquals(ForecastWeatherUtil.getCategoryColor(2, true), color(cell(id, R.id.day_cells, 2)));
        assertEquals(DARK_CLEAR, color(cell(id, R.id.day_cells, 3)));
        assertEquals("Options", text(cell(id, R.id.day_cells, 4), R.id.btn_configuration));
        // With the live day selected, the time row shows five times, starting at 15:00.
        assertEquals(View.VISIBLE, view(id, R.id.time_cells).getVisibility());
        assertEquals(5, ((ViewGroup) view(id, R.id.time_cells)).getChildCount());
        assertEquals("15:00", text(cell(id, R.id.time_cells, 0), R.id.title));

        // a day: it gets its own colour, the live day the dark one, its times from 06:00
        cell(id, R.id.day_cells, 2).performClick();
        // The click takes effect later, so the test waits for the newly selected cell's light
        // colour before checking the rest.
        TestApp.waitFor(() -> color(cell(id, R.id.day_cells, 2)) == MOSTLY_CLOUDY);
        assertEquals(DARK_CLEAR, color(cell(id, R.id.day_cells, 0)));
        // The day store keeps the same index as the cell position, with the live day at 0.
        assertEquals(2, Host.getInstance().getDayStore().getSelectedDay(id));
        assertEquals("06:00", text(cell(id, R.id.time_cells, 0), R.id.title));

        // a time of that day: the moment moves there
        cell(id, R.id.time_cells, 1).performClick();
        // Times in the row are three hours apart (06:00, then 09:00), and the selected one takes
        // the light mostly cloudy colour.
        TestApp.waitFor(() -> color(cell(id, R.id.time_cells, 1)) == MOSTLY_CLOUDY);
        assertEquals("09:00", text(cell(id, R.id.time_cells, 1), R.id.title));
        // 06:00 is still overcast
        assertEquals(ForecastWeatherUtil.getCategoryColor(3, true), color(cell(id, R.id.time_cells, 0)));

        // The Options button is reached through the buttons cell at index 4, and tap yields the
        // intent it fires.
        assertEquals(ForecastWidgetConfigurationActivity.class.getName(),
                tap(cell(id, R.id.day_cells, 4).findViewById(R.id.btn_configuration)).getComponent().getClassName());
    }
}
