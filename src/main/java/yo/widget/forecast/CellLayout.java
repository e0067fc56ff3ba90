/*
 * Builds one forecast cell's RemoteViews; WidgetLayout uses it for the live-day, day and time
 * cells alike. The title and temperature take the config's text colours, the icon comes from
 * WidgetController.getWeatherIcon, and the background comes from the weather's sky category.
 * getColor maps weather to a category and then to a colour through ForecastWeatherUtil.
 * PendingIntentCreator is the callback type WidgetLayout takes for time-cell clicks.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Date;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetController;
import yo.widget.remote.RemoteViewsUtil;

/**
 * One cell of the forecast widget: a title, the weather icon and the temperature on the sky
 * colour of the weather, the dark one unless the cell is the chosen one.
 */
public class CellLayout {
    public interface PendingIntentCreator {
        PendingIntent createPendingIntent(int ID, boolean isActivity, LocationInfo info, Date date);
    }

    public static RemoteViews create(Context context, WidgetLayout.LayoutConfig config, int layoutId, String title, Weather weather, boolean night, boolean chosen, PendingIntent click) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(R.id.title, title);
        views.setTextColor(R.id.title, config.secondaryTextColor);
        // With null weather the temperature is left blank, and the icon call still receives the
        // null.
        views.setTextViewText(R.id.temperature, weather == null ? "" : WeatherUtil.formatTemperature(weather, false));
        views.setTextColor(R.id.temperature, config.textColor);
        views.setImageViewResource(R.id.weather_icon, WidgetController.getWeatherIcon(weather, night));
        // The chosen cell gets its category's non-dark colour; every other cell gets the dark one.
        RemoteViewsUtil.setBackgroundColor(views, R.id.cell, getColor(weather, !chosen));
        views.setOnClickPendingIntent(R.id.cell, click);
        return views;
    }

    /**
     * The colour of the weather's sky category; category 1 without weather.
     */
    public static int getColor(Weather weather, boolean dark) {
        // Weather that exists but has have set to false counts as no weather and falls to category
        // 1.
        int category = weather == null || !weather.have ? 1 : ForecastWeatherUtil.getSkyCategory(weather);
        return ForecastWeatherUtil.getCategoryColor(category, dark);
    }
}
