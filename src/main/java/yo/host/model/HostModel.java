/*
 * Holds the LocationManager and WidgetSettings that Host builds, so the rest of the app reaches
 * both through one object; both are fixed at construction.
 */
package yo.host.model;

import yo.lib.model.location.LocationManager;
import yo.widget.WidgetSettings;

/**
 * The app-wide model: the location manager and the widget settings.
 */
public class HostModel {
    private final LocationManager myLocationManager;
    private final WidgetSettings myWidgetSettings;

    public HostModel(LocationManager locationManager, WidgetSettings widgetSettings) {
        myLocationManager = locationManager;
        myWidgetSettings = widgetSettings;
    }

    public LocationManager getLocationManager() {
        return myLocationManager;
    }

    public WidgetSettings getWidgetSettings() {
        return myWidgetSettings;
    }
}
