/*
 * Flags for one LocationInfo change: server is set by LocationInfo.apply when the server info was
 * invalid, and landscape only by callers through requestDelta.
 */
package yo.lib.model.location;

/**
 * What a change of a LocationInfo touched; sent as the data of LocationInfo.onChange.
 */
public class LocationInfoDelta {
    public boolean landscape;
    public boolean server;
}
