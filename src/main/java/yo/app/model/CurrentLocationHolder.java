/*
 * Owns one Location named "app" on the given manager, pointed at home and with current weather
 * updating automatically; dispose releases it.
 */
package yo.app.model;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * Holds the Location the app shows, home at first, and keeps its current weather up to date.
 */
public class CurrentLocationHolder {
    private final Location myLocation;

    public CurrentLocationHolder(LocationManager manager) {
        // Each holder makes its own Location, so every screen's holder updates independently.
        myLocation = new Location(manager, "app");
        myLocation.setLocationId(Location.ID_HOME);
        myLocation.weather.current.setAutoUpdate(true);
    }

    public Location getLocation() {
        return myLocation;
    }

    public void dispose() {
        myLocation.dispose();
    }
}
