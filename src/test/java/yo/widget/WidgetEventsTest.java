/*
 * Puts a mini, an inspector and a forecast widget on London and checks which of them redraw when
 * London's weather changes and when its moment is moved. The inspector follows the moment, the
 * mini stays on live weather, and the forecast widget's first day cell loses the live-day colour.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.TestApp;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.forecast.ForecastWeatherUtil;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.inspector.InspectorWidgetProvider;
import yo.widget.small.MiniWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetEventsTest extends WidgetTestCase {
    @Test
    public void newWeatherAndAMovedMomentRedrawTheWidgetsOfTheLocation() throws Exception {
        int mini = createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        int inspector = createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        int forecast = createWidget(ForecastWidgetProvider.class, R.layout.forecast_widget_layout);
        assertTrue(liveDayIsChosen(forecast));

        // another provider for London: new weather, 13 °C
        LocationInfo london = LocationInfoCollection.geti().get("2643743");
        london.setCurrentProviderId("owm");
        // apply() publishes the change; the reply for the new provider carries 13 °C, which both
        // widgets must show.
        london.apply();
        TestApp.waitFor(() -> text(mini, R.id.temperature).equals("13°") && text(inspector, R.id.temperature).equals("13°"));

        // a forecast widget moved London's moment to 22:30 tonight: 10 °C; the mini stays live
        long offset = TimeZone.getTimeZone("Europe/London").getOffset(TimeUtils.now().getTime());
        // Midnight of London's local day in ms: now plus the zone offset, rounded down to whole
        // days. For example, local 14:05 becomes 00:00, and 22 h 30 min are added below.
        long day = (TimeUtils.now().getTime() + offset) / 86400000L * 86400000L;
        Moment moment = new Moment();
        // Moment takes the zone in hours, so an offset of 3600000 ms becomes 1.0.
        moment.setTimeZone(offset / 3600000f);
        moment.setLocalTime(new Date(day + 22 * 3600000L + 1800000L));
        Host.getInstance().getDayStore().setLocation("2643743", moment);
        TestApp.waitFor(() -> text(inspector, R.id.temperature).equals("10°"));
        assertEquals("13°", text(mini, R.id.temperature));
        // the forecast widget of the home takes it by the resolved id
        TestApp.waitFor(() -> !liveDayIsChosen(forecast));
    }

    /**
     * True when the first day cell's background is one of the live-day colours, that is
     * getCategoryColor for categories 1 to 3 with the flag false.
     */
    private boolean liveDayIsChosen(int id) {
        int color = ((ColorDrawable) ((ViewGroup) view(id, R.id.day_cells)).getChildAt(0).getBackground()).getColor();
        for (int category = 1; category <= 3; category++) {
            if (color == ForecastWeatherUtil.getCategoryColor(category, false)) return true;
        }
        return false;
    }
}
