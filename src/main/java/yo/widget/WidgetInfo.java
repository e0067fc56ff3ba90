/*
 * Plain mutable record of one widget: WidgetManager picks the controller class from type, and
 * WidgetSettings stores every field but id inside a JSON entry whose key holds the id.
 */
package yo.widget;

import yo.lib.model.location.Location;

/**
 * What the app keeps about one home-screen widget. WidgetSettings stores it.
 */
public class WidgetInfo {
    public static final int TYPE_CLOCK = 1;
    public static final int TYPE_FORECAST = 2;
    public static final int TYPE_INSPECTOR = 3;
    public static final int TYPE_MINI = 4;
    public static final int TYPE_NANO = 5;
    public static final int TYPE_SMALL_CLOCK = 6;

    public int id;
    /**
     * The widget kind, one of the TYPE_ constants (its provider).
     */
    public int type;
    /**
     * A widget seen for the first time shows the home location until its settings are edited.
     */
    public String locationId = Location.ID_HOME;
    public boolean showButtons = true;

    public WidgetInfo(int id, int type) {
        this.id = id;
        this.type = type;
    }
}
