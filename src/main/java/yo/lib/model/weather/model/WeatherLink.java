/*
 * Holds the provider page's URL and link text; both are replaced on every read, so attributes
 * missing from the node become null.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page for the weather shown, from the reply's "link" node.
 */
public class WeatherLink {
    public String url;
    public String text;

    /**
     * Null clears the link.
     */
    public void readJson(JSONObject json) {
        url = JsonUtil.getAttribute(json, "url");
        text = JsonUtil.getAttribute(json, "text");
    }
}
