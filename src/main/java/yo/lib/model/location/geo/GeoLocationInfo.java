/*
 * Keeps the current and forecast provider choices that LocationManager.resolveProviderId uses for
 * the home location while geolocation is on. They live under their own preference keys, apart from
 * the per-place keys of LocationInfo.
 */
package yo.lib.model.location.geo;

import android.content.SharedPreferences;

/**
 * The user's providers for the home location while it follows the device's position; apply()
 * saves them.
 */
public class GeoLocationInfo {
    private final SharedPreferences myPrefs;
    private String myCurrentProviderId;
    private String myForecastProviderId;

    public GeoLocationInfo(SharedPreferences prefs) {
        myPrefs = prefs;
        // Null means no choice, leaving the global choice in force.
        myCurrentProviderId = prefs.getString("geo_currentProvider", null);
        myForecastProviderId = prefs.getString("geo_forecastProvider", null);
    }

    public String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public void setCurrentProviderId(String value) {
        // Changes memory only; nothing is saved until apply, and no event is sent nor the manager
        // invalidated.
        myCurrentProviderId = value;
    }

    public String getForecastProviderId() {
        return myForecastProviderId;
    }

    public void setForecastProviderId(String value) {
        myForecastProviderId = value;
    }

    public void apply() {
        // Writes both values every time.
        myPrefs.edit().putString("geo_currentProvider", myCurrentProviderId)
                .putString("geo_forecastProvider", myForecastProviderId).apply();
    }
}
