/*
 * Builds the widget's forecast line by looking up the forecast weather at the next three 3-hour
 * marks of the location's local time. start and stop switch the forecast's auto update on and off.
 */
package yo.widget;

import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.forecast.ForecastWeatherUtil;

/**
 * A short forecast line for the clock widget: the temperature at the next three 3-hour marks of
 * the location. While started, the forecast keeps itself up to date.
 */
public class ForecastController {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private final WidgetController myOwner;

    public ForecastController(WidgetController owner) {
        myOwner = owner;
    }

    public void start() {
        myOwner.widgetModel.getLocation().weather.forecast.setAutoUpdate(true);
    }

    public void stop() {
        myOwner.widgetModel.getLocation().weather.forecast.setAutoUpdate(false);
    }

    public void bindViews(RemoteViews views) {
        Location location = myOwner.widgetModel.getLocation();
        long offset = (long) (myOwner.widgetModel.getMomentModel().moment.getTimeZone() * HOUR_MS);
        // Rounds the local time down to a 3-hour mark, then moves one mark ahead. At local 13:20
        // the integer division gives the 12:00 mark, adding one gives 15:00, and the loop then
        // visits 18:00 and 21:00.
        long time = ((TimeUtils.now().getTime() + offset) / (3 * HOUR_MS) + 1) * 3 * HOUR_MS;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++, time += 3 * HOUR_MS) {
            // The lookup takes GMT, so the offset is removed again. Marks without forecast weather
            // are skipped, and each label is the local mark formatted in GMT.
            Weather w = ForecastWeatherUtil.findWeatherAt(location.weather.forecast, new Date(time - offset));
            if (w == null) continue;
            if (text.length() > 0) text.append("  ");
            text.append(ClockFaceController.format("HH:mm", new Date(time))).append(' ').append(WeatherUtil.formatTemperature(w, false));
        }
        views.setTextViewText(R.id.forecast, text);
    }
}
