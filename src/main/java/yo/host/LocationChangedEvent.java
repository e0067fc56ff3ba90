/*
 * An event of type "locationChange" that carries a location id and the moment it now shows;
 * DayStore dispatches it from setLocation.
 */
package yo.host;

import rs.lib.j.EventBase;
import rs.lib.time.Moment;

/**
 * The moment shown for a location changed (a forecast widget tap moved it). Widgets showing that
 * location copy the moment; every widget redraws.
 */
public class LocationChangedEvent extends EventBase {
    public String locationId;
    public Moment moment;

    public LocationChangedEvent(String locationId, Moment moment) {
        super("locationChange");
        this.locationId = locationId;
        this.moment = moment;
    }
}
