/*
 * Reuses WeatherProviderPicker's dialog for forecast providers by overriding the three hooks that
 * supply the ids, their names and the title.
 */
package yo.host.ui.weather;

import android.app.Activity;

import rs.lib.Log;
import rs.lib.locale.Localization;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * The provider dialog for the forecast: the same dialog over the forecast providers.
 */
public class ForecastProviderPicker extends WeatherProviderPicker {
    public ForecastProviderPicker(Activity activity, LocationInfo info) {
        super(activity, info);
    }

    @Override
    protected String[] getProviderIds() {
        // When Log.DEBUG is set, the debug list of forecast providers is offered.
        return Log.DEBUG ? WeatherManager.DEBUG_FORECAST_PROVIDERS : WeatherManager.FORECAST_PROVIDERS;
    }

    @Override
    protected String getProviderName(String providerId) {
        return WeatherManager.getForecastProviderName(providerId);
    }

    @Override
    protected String getTitle() {
        return Localization.get("Weather forecast");
    }
}
