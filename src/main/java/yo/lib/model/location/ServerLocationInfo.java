/*
 * Holds what the server reported for one LocationInfo, which owns it. LocationInfo.apply reads
 * isInvalid to add a server flag to its delta, then calls apply() here to clear it. Setters ignore
 * equal values, so repeated identical replies cause no change event.
 */
package yo.lib.model.location;

import rs.lib.util.ObjectUtils;

/**
 * What the server reported for a location: the providers it used, the station and its icao
 * code. A setter that changes a value marks the info invalid until apply().
 */
public class ServerLocationInfo {
    private String myCurrentProviderId;
    private String myForecastProviderId;
    private StationInfo myStationInfo;
    private String myIcao;
    /**
     * True from the first changing setter until apply.
     */
    private boolean myIsInvalid = false;

    public void setCurrentProviderId(String value) {
        if (ObjectUtils.equal(myCurrentProviderId, value)) return;
        myCurrentProviderId = value;
        myIsInvalid = true;
    }

    public void setForecastProviderId(String value) {
        if (ObjectUtils.equal(myForecastProviderId, value)) return;
        myForecastProviderId = value;
        myIsInvalid = true;
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }

    /**
     * Stations are compared by id and name.
     */
    public void setStationInfo(StationInfo value) {
        StationInfo old = myStationInfo;
        // Same reference, or both non-null with equal id and name, counts as unchanged; null
        // against non-null is a change, and isPws is not compared.
        if (old == value || old != null && value != null && ObjectUtils.equal(old.getId(), value.getId()) && ObjectUtils.equal(old.getName(), value.getName())) return;
        myStationInfo = value;
        myIsInvalid = true;
    }

    public String getIcao() {
        return myIcao;
    }

    public void setIcao(String value) {
        if (ObjectUtils.equal(myIcao, value)) return;
        myIcao = value;
        myIsInvalid = true;
    }

    public boolean isInvalid() {
        return myIsInvalid;
    }

    public void apply() {
        // Only clears the flag; the values stay.
        myIsInvalid = false;
    }
}
