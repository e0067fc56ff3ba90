/*
 * Holds one bundled place's fixed data together with the user's provider choices for it, read from
 * and written to SharedPreferences under keys built from the id. Changes are batched. Provider
 * setters and ServerLocationInfo changes only mark a pending LocationInfoDelta. apply() then folds
 * in the server state, writes the provider choices and dispatches the delta, which Location
 * forwards to its weather.
 */
package yo.lib.model.location;

import android.content.SharedPreferences;

import org.json.JSONObject;

import rs.lib.j.EventDispatcher;
import rs.lib.j.EventWithData;
import rs.lib.util.ObjectUtils;

/**
 * A known place (from the bundled list) and the user's choices for it, kept in
 * SharedPreferences. Setters collect a LocationInfoDelta; apply() saves the choices and sends the
 * delta through onChange.
 */
public class LocationInfo {
    /**
     * Dispatches an EventWithData whose data is the LocationInfoDelta taken in apply.
     */
    public EventDispatcher onChange = new EventDispatcher();
    private final String myId;
    private final String myName;
    private final String myCountry;
    private final String myTimeZone;
    private final double myLatitude;
    private final double myLongitude;
    private final SharedPreferences myPrefs;
    /**
     * Created empty with each info and never written to the preferences.
     */
    private final ServerLocationInfo myServerInfo = new ServerLocationInfo();
    private String myCurrentProviderId;
    private String myForecastProviderId;
    /**
     * The pending changes; null while nothing waits for apply.
     */
    private LocationInfoDelta myDelta;

    LocationInfo(JSONObject json, SharedPreferences prefs) {
        // Normalized so it matches the normalized lookups of LocationInfoCollection.get.
        myId = LocationUtil.normalizeId(json.optString("id"));
        myName = json.optString("name");
        myCountry = json.optString("country");
        myTimeZone = json.optString("timeZone");
        // optDouble gives NaN for a missing coordinate.
        myLatitude = json.optDouble("latitude");
        myLongitude = json.optDouble("longitude");
        myPrefs = prefs;
        // Null when the user never chose, which leaves the global choice in force.
        myCurrentProviderId = prefs.getString(prefKey("currentProvider"), null);
        myForecastProviderId = prefs.getString(prefKey("forecastProvider"), null);
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    public String getTimeZone() {
        return myTimeZone;
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    public boolean isUsa() {
        return "US".equals(myCountry);
    }

    /**
     * The station the server reported for the current weather; null for providers without one.
     */
    public StationInfo getStationInfo() {
        return myServerInfo.getStationInfo();
    }

    public void setStationInfo(StationInfo value) {
        myServerInfo.setStationInfo(value);
    }

    /**
     * The provider the user chose for this place, null for the global choice.
     */
    public String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public void setCurrentProviderId(String value) {
        // Setting the same value, null included, requests no delta.
        if (ObjectUtils.equal(myCurrentProviderId, value)) return;
        myCurrentProviderId = value;
        // No flag is set for a provider change, so listeners may get a delta whose fields are all
        // false.
        requestDelta();
    }

    public String getForecastProviderId() {
        return myForecastProviderId;
    }

    public void setForecastProviderId(String value) {
        if (ObjectUtils.equal(myForecastProviderId, value)) return;
        myForecastProviderId = value;
        requestDelta();
    }

    public ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    /**
     * Public so callers can set flags such as landscape before apply; repeated calls return the
     * same pending delta.
     */
    public LocationInfoDelta requestDelta() {
        if (myDelta == null) myDelta = new LocationInfoDelta();
        return myDelta;
    }

    /**
     * A changed server info counts as a "server" change. Does nothing when no delta is pending.
     */
    public void apply() {
        // Server changes are folded in here, so a change to the server info alone still
        // dispatches.
        if (myServerInfo.isInvalid()) {
            myServerInfo.apply();
            requestDelta().server = true;
        }
        if (myDelta == null) return;
        LocationInfoDelta delta = myDelta;
        // Cleared before dispatch, so setters called by listeners start a fresh delta for the next
        // apply.
        myDelta = null;
        // Both choices are written on every dispatch, even when only the server info changed.
        myPrefs.edit().putString(prefKey("currentProvider"), myCurrentProviderId)
                .putString(prefKey("forecastProvider"), myForecastProviderId).apply();
        onChange.dispatch(new EventWithData("change", delta));
    }

    private String prefKey(String name) {
        // Example: id "abc" and name "currentProvider" give "location_abc_currentProvider".
        return "location_" + myId + "_" + name;
    }
}
