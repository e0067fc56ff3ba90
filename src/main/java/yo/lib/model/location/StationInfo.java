/*
 * Holds a station's id, name and private-station flag, built only through fromJson from a station
 * JSON node.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather station a reply comes from, as the server names it in "weather/station".
 */
public class StationInfo {
    private String myId;
    private String myName;
    private boolean myIsPws;

    /**
     * Null when there is no station node.
     */
    public static StationInfo fromJson(JSONObject json) {
        if (json == null) return null;
        StationInfo info = new StationInfo();
        // The id is read from the "icao_id" attribute.
        info.myId = JsonUtil.getAttribute(json, "icao_id");
        info.myName = JsonUtil.getAttribute(json, "name");
        // Only the exact text "true" sets the flag; any other value leaves it false.
        info.myIsPws = "true".equals(JsonUtil.getAttribute(json, "pws"));
        return info;
    }

    public String getId() {
        return myId;
    }

    public String getName() {
        return myName;
    }

    /**
     * A private weather station, less reliable than an airport's.
     */
    public boolean isPws() {
        return myIsPws;
    }
}
