/*
 * Flags for one MomentModel apply; several can be set together when changes pile up before apply.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What a MomentModel change touched; sent as the data of MomentModel.onChange.
 */
public class MomentModelDelta {
    /**
     * Set only by MomentModel.invalidateAll.
     */
    public boolean all;
    /**
     * Set when the location's weather changed.
     */
    public boolean weather;
    /**
     * The moment moved.
     */
    public boolean day;
    /**
     * Set when the location switched.
     */
    public LocationDelta location;
}
