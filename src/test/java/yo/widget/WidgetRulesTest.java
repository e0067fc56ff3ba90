/*
 * Checks single widget rules: each configuration button carries its own widget id, weather icons
 * and forecast cell colours follow the sky's cloud category, and the moment model formats the
 * sunrise and sunset of its local day.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.TestApp;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.forecast.CellLayout;
import yo.widget.forecast.ForecastWeatherUtil;
import yo.widget.inspector.InspectorWidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest extends WidgetTestCase {
    /**
     * A Weather with a temperature of 1 and only the given clouds value, built through reflectJson
     * and then apply.
     */
    private static Weather weather(String clouds) throws Exception {
        Weather w = new Weather();
        w.reflectJson(new JSONObject("{\"temperature\":{\"value\":\"1\"},\"sky\":{\"clouds\":{\"value\":\"" + clouds + "\"}}}"));
        w.apply();
        return w;
    }

    @Test
    public void twoWidgetsOfAKindOpenTheirOwnConfiguration() throws Exception {
        int a = createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        int b = createWidget(InspectorWidgetProvider.class, R.layout.inspector_widget_layout);
        // equal intents but for the extras: the request codes keep the PendingIntents apart
        Intent first = tap(view(a, R.id.btn_configuration));
        Intent second = tap(view(b, R.id.btn_configuration));
        // Each intent must carry its own widget's id; -1 would mean the extra is missing.
        assertEquals(a, first.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(b, second.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void iconsAndCellColoursFollowTheSkyCategory() throws Exception {
        assertEquals(R.drawable.weather_day_1, WidgetController.getWeatherIcon(weather("partlyCloudy"), false));
        // The second argument selects the night icon set; the category number rises from 1 to 3
        // going from partlyCloudy to overcast.
        assertEquals(R.drawable.weather_night_2, WidgetController.getWeatherIcon(weather("mostlyCloudy"), true));
        assertEquals(R.drawable.weather_day_3, WidgetController.getWeatherIcon(weather("overcast"), false));
        // An empty Weather has no sky, so the weather_none icon is used.
        assertEquals(R.drawable.weather_none, WidgetController.getWeatherIcon(new Weather(), false));
        assertEquals(ForecastWeatherUtil.getSkyColor(weather("overcast")), CellLayout.getColor(weather("overcast"), false));
        // With no weather, the cell falls back to category 1's colour for the given flag.
        assertEquals(ForecastWeatherUtil.getCategoryColor(1, true), CellLayout.getColor(null, true));
    }

    @Test
    public void sunriseAndSunsetOfTheMomentsDay() throws Exception {
        MomentModel model = new MomentModel(TestApp.home());
        // The zone is one hour ahead of GMT, as London is in summer time, and the local day is set
        // to midsummer.
        model.moment.setTimeZone(1);
        model.moment.setLocalDay(TimeUtils.parseDate("2026-06-21"));
        // London at midsummer: 04:43 and 21:21 BST, as the first minute of day and of night
        assertEquals("04:44", MomentModelUtil.formatSunrise(model));
        assertEquals("21:22", MomentModelUtil.formatSunset(model));
    }
}
