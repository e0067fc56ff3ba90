/*
 * Gathers what one widget's controller draws from: its WidgetInfo, a Location named after the
 * widget id and set to the info's locationId, and a MomentModel built on that Location. The model
 * and its Location are created together and live until dispose.
 */
package yo.widget;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * What one widget shows: its WidgetInfo, one Location and one MomentModel for the widget's whole
 * life. Another location re-points that Location.
 */
public class WidgetModel {
    private final WidgetInfo myInfo;
    private final Location myLocation;
    private final MomentModel myMomentModel;

    public WidgetModel(WidgetInfo info) {
        myInfo = info;
        myLocation = new Location(Host.getInstance().getModel().getLocationManager(), "widget " + info.id);
        myLocation.setLocationId(info.locationId);
        myMomentModel = new MomentModel(myLocation);
    }

    public WidgetInfo getInfo() {
        return myInfo;
    }

    public Location getLocation() {
        return myLocation;
    }

    public MomentModel getMomentModel() {
        return myMomentModel;
    }

    /**
     * The moment model is released before the Location it was built on.
     */
    public void dispose() {
        myMomentModel.dispose();
        myLocation.dispose();
    }
}
