package yo.lib.model.location;

/**
 * What a change of a Location touched; sent as the data of Location.onChange.
 */
public class LocationDelta {
    /**
     * The location became transient or stopped being transient.
     */
    public boolean transientLocation;
}
