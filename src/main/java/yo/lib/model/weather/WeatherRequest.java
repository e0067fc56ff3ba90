/*
 * Plain parameter holder for one weather request: the location, provider and station, which of the
 * local, server and HTTP caches to bypass, whether it runs in the background, and extra key-value
 * params. toString() leaves out the flags and params.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

/**
 * One weather request to the server script. requestId is "current" or "forecast".
 */
public class WeatherRequest {
    public String locationId;
    public String requestId;
    public String providerId;
    public String stationId;
    public boolean ignoreLocalCache = false;
    public boolean ignoreServerCache = false;
    public boolean ignoreHttpCache = false;
    public boolean background = false;
    public Map<String, String> params = new HashMap<String, String>();

    @Override
    public String toString() {
        return "[WeatherRequest] location=" + locationId + ", request=" + requestId + ", provider=" + providerId + ", station=" + stationId;
    }
}
