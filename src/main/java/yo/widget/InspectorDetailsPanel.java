/*
 * Fills the details line from the forecast and the moment's weather. It samples the forecast once
 * an hour across the moment's local day to find the coldest and warmest entries. It then adds the
 * localized precipitation intensity when the moment's weather has one.
 */
package yo.widget;

import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.locale.Localization;

import yo.app.R;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.forecast.ForecastWeatherUtil;

/**
 * The inspector's details line: the lowest and highest forecast temperature of the moment's local
 * day and the precipitation of the moment's weather. While started, the forecast keeps itself up
 * to date.
 */
public class InspectorDetailsPanel {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private final WidgetController myOwner;

    public InspectorDetailsPanel(WidgetController owner) {
        myOwner = owner;
    }

    public void start() {
        myOwner.widgetModel.getLocation().weather.forecast.setAutoUpdate(true);
    }

    public void dispose() {
        myOwner.widgetModel.getLocation().weather.forecast.setAutoUpdate(false);
    }

    public void update(RemoteViews views) {
        MomentModel m = myOwner.widgetModel.getMomentModel();
        long offset = (long) (m.moment.getTimeZone() * HOUR_MS);
        // Truncates local milliseconds down to local midnight: a local time 1.5 days after the
        // epoch gives exactly 1 day.
        long day = m.moment.getLocalTimeMs() / (24 * HOUR_MS) * 24 * HOUR_MS;
        Weather min = null;
        Weather max = null;
        for (long t = day; t < day + 24 * HOUR_MS; t += HOUR_MS) {
            // t is local, so subtracting the offset turns it back into GMT for the lookup; hours
            // with no forecast or an unknown temperature are skipped.
            Weather w = ForecastWeatherUtil.findWeatherAt(m.location.weather.forecast, new Date(t - offset));
            if (w == null || Float.isNaN(w.temperature)) continue;
            if (min == null || w.temperature < min.temperature) min = w;
            if (max == null || w.temperature > max.temperature) max = w;
        }
        String text = min == null ? "" : WeatherUtil.formatTemperature(min, false) + ".." + WeatherUtil.formatTemperature(max, false);
        if (m.weather.sky.precipitation != null) {
            text += " " + Localization.get("Precipitation") + ": " + Localization.get(m.weather.sky.precipitation);
        }
        // trim drops the leading space left when there is no temperature range but there is
        // precipitation.
        views.setTextViewText(R.id.details, text.trim());
    }
}
