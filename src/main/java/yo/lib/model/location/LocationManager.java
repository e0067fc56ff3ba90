/*
 * Decides which place the home id means and which weather providers apply to a location id. Home
 * and geolocation settings are read from and saved to the default SharedPreferences. The
 * geolocated place is the bundled place nearest to the newest last known device position. Changes
 * take two steps: setters save and call invalidate, then apply() finds the geolocated place again
 * and dispatches onChange, on which each Location resolves its id anew. createWeatherRequest
 * combines id and provider resolution for the weather code.
 */
package yo.lib.model.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Resolves location ids: Location.ID_HOME is the home the user chose, or, with geolocation on,
 * the known place nearest to the device's last known position (no position counts as
 * geolocation off). Setters mark the manager invalid; apply() re-reads the position and tells the
 * Locations through onChange.
 */
public class LocationManager {
    private static final String PREF_HOME_ID = "pref_home_location_id";
    private static final String PREF_GEO_LOCATION = "pref_geo_location_enabled";

    /**
     * Sends a plain EventBase with no data, only from apply.
     */
    public EventDispatcher onChange = new EventDispatcher();
    private final Context myContext;
    private final SharedPreferences myPrefs;
    private final GeoLocationInfo myGeoLocationInfo;
    /**
     * Stored normalized; defaults to the first place in the file when never saved.
     */
    private String myHomeId;
    private boolean myIsGeoLocationEnabled;
    /**
     * The nearest place last found, null when no position was available; refreshed only in the
     * constructor and in apply.
     */
    private String myGeoLocationId;
    private boolean myIsInvalid = false;

    public LocationManager(Context context) {
        myContext = context;
        myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Needs LocationInfoCollection initialized and holding at least one place.
        myHomeId = myPrefs.getString(PREF_HOME_ID, LocationInfoCollection.geti().getAll().get(0).getId());
        // Geolocation is on unless the user turned it off.
        myIsGeoLocationEnabled = myPrefs.getBoolean(PREF_GEO_LOCATION, true);
        myGeoLocationInfo = new GeoLocationInfo(myPrefs);
        myGeoLocationId = findGeoLocationId();
    }

    public void setHomeId(String id) {
        myHomeId = LocationUtil.normalizeId(id);
        myPrefs.edit().putString(PREF_HOME_ID, myHomeId).apply();
        // Locations see nothing of this until apply is called.
        invalidate();
    }

    public void setGeoLocationEnabled(boolean value) {
        myIsGeoLocationEnabled = value;
        myPrefs.edit().putBoolean(PREF_GEO_LOCATION, value).apply();
        invalidate();
    }

    public boolean isGeoLocationEnabled() {
        // Example: the setting on but no position found gives false, so ID_HOME falls back to the
        // home id.
        return myIsGeoLocationEnabled && myGeoLocationId != null;
    }

    public GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    public void invalidate() {
        myIsInvalid = true;
    }

    public void apply() {
        // Without a setter or invalidate since the last apply this does nothing and sends no
        // event.
        if (!myIsInvalid) return;
        myIsInvalid = false;
        // Reads the device position again, so invalidate followed by apply also refreshes
        // geolocation.
        myGeoLocationId = findGeoLocationId();
        onChange.dispatch(new EventBase("change"));
    }

    /**
     * ID_HOME gives the home's id, any other id its normalized form; null stays null.
     */
    public String resolveId(String id) {
        // A non-home id is only normalized, never checked against the collection.
        if (!Location.ID_HOME.equals(id)) return LocationUtil.normalizeId(id);
        // Example: with geolocation on and nearest place "b", ID_HOME gives "b"; with it off,
        // ID_HOME gives myHomeId.
        return isGeoLocationEnabled() ? myGeoLocationId : myHomeId;
    }

    /**
     * requestId must be the literal "current" or "forecast"; it is kept as given.
     */
    public WeatherRequest createWeatherRequest(String locationId, String requestId) {
        WeatherRequest request = new WeatherRequest();
        request.locationId = resolveId(locationId);
        request.requestId = requestId;
        // Gets the raw id, not the resolved one, so the home-under-geolocation rule can apply.
        request.providerId = resolveProviderId(locationId, requestId);
        return request;
    }

    /**
     * The choice for the home under geolocation, else the place's own choice, then the global
     * choice and the default, through WeatherManager.
     */
    String resolveProviderId(String locationId, String requestId) {
        // Any requestId other than "current" takes the forecast path.
        boolean current = "current".equals(requestId);
        String id = resolveId(locationId);
        String providerId = null;
        // Under geolocation the home uses the GeoLocationInfo choices, not the choices stored for
        // the nearest place.
        if (Location.ID_HOME.equals(locationId) && isGeoLocationEnabled()) {
            providerId = current ? myGeoLocationInfo.getCurrentProviderId() : myGeoLocationInfo.getForecastProviderId();
        } else {
            LocationInfo info = LocationInfoCollection.geti().get(id);
            // An unknown id leaves providerId null, so only the global choice and the default
            // remain.
            if (info != null) providerId = current ? info.getCurrentProviderId() : info.getForecastProviderId();
        }
        WeatherManager manager = WeatherManager.geti();
        // The forecast resolution is given the resolved place id as well as the user's choice.
        return current ? manager.resolveCurrentProviderId(providerId) : manager.resolveForecastProviderId(id, providerId);
    }

    /**
     * The id of the known place nearest to the freshest last known position, null without one.
     */
    private String findGeoLocationId() {
        android.location.LocationManager manager = (android.location.LocationManager) myContext.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location position = null;
        try {
            // false includes disabled providers, so a fix from a provider that is now off still
            // counts.
            for (String provider : manager.getProviders(false)) {
                android.location.Location p = manager.getLastKnownLocation(provider);
                // Keeps the newest fix by its time.
                if (p != null && (position == null || p.getTime() > position.getTime())) position = p;
            }
        } catch (SecurityException e) {
            // Without location permission the result is null, the same as having no position.
            return null;
        }
        if (position == null) return null;
        String id = null;
        float min = Float.MAX_VALUE;
        float[] distance = new float[1];
        // With an empty collection id stays null.
        for (LocationInfo info : LocationInfoCollection.geti().getAll()) {
            android.location.Location.distanceBetween(position.getLatitude(), position.getLongitude(), info.getLatitude(), info.getLongitude(), distance);
            // A strict comparison, so of equally near places the first in file order wins.
            if (distance[0] < min) {
                min = distance[0];
                id = info.getId();
            }
        }
        return id;
    }
}
