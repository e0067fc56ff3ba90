/*
 * Stores each widget's selected day under "selectedDay_<widgetId>" in the "day_store" preferences.
 * The location moved last is kept in memory only, so it is lost with the process.
 */
package yo.host.model;

import android.content.Context;
import android.content.SharedPreferences;

import rs.lib.j.EventDispatcher;
import rs.lib.time.Moment;

import yo.host.LocationChangedEvent;

/**
 * The forecast day each widget has selected (kept in SharedPreferences) and the location whose
 * moment was moved last. setLocation() tells every widget through onLocationChange.
 */
public class DayStore {
    public final EventDispatcher onLocationChange = new EventDispatcher();
    private final SharedPreferences myPrefs;
    private String myLocationId;

    public DayStore(Context context) {
        myPrefs = context.getSharedPreferences("day_store", Context.MODE_PRIVATE);
    }

    public int getSelectedDay(int widgetId) {
        // Returns day 0 for a widget that has never chosen one.
        return myPrefs.getInt("selectedDay_" + widgetId, 0);
    }

    public void setSelectedDay(int widgetId, int day) {
        // apply writes in the background, but the new value can be read back at once.
        myPrefs.edit().putInt("selectedDay_" + widgetId, day).apply();
    }

    public String getLocationId() {
        return myLocationId;
    }

    public void setLocation(String locationId, Moment moment) {
        // The id is stored before dispatching, so listeners that call getLocationId see the new
        // one.
        myLocationId = locationId;
        onLocationChange.dispatch(new LocationChangedEvent(locationId, moment));
    }
}
