/*
 * Checks how the location manager picks providers and resolves the home, and that the choices
 * reach the server. count() tallies the server's logged queries by request type and provider, and
 * relies on each query placing "request=" first and following every value with "&".
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import yo.host.Host;
import yo.lib.model.TestApp;
import yo.lib.model.weather.WeatherManager;

public class LocationManagerTest extends TestApp {

    private int count(String request, String provider) {
        int n = 0;
        for (String q : myServer.queries) {
            // For ("current", "metar") this counts
            // "request=current&location=2643743&provider=metar&...". The trailing "&" keeps the
            // value from matching a longer provider id that merely starts with it.
            if (q.startsWith("request=" + request + "&") && q.contains("&provider=" + provider + "&")) n++;
        }
        return n;
    }

    @Test
    public void chosenProvidersGoIntoRequestsAndRepliedOnesIntoTheServerInfo() throws Exception {
        final Location location = TestApp.home();
        final LocationInfo info = location.getInfo();
        location.weather.reload(false);
        // The server info gets its ICAO code only from a reply.
        TestApp.waitFor(() -> info.getServerInfo().getIcao() != null);
        assertEquals("EGLL", info.getStationInfo().getId());
        assertEquals("EGLL", info.getServerInfo().getIcao());

        // the global choice: the current weather reloads itself
        WeatherManager.geti().setCurrentProviderId("owm");
        // The station info goes null once the current weather comes from a provider without a
        // station.
        TestApp.waitFor(() -> count("current", "owm") == 1 && info.getStationInfo() == null);
        // the place's own choice wins
        info.setCurrentProviderId("metar");
        info.apply();
        location.weather.current.reload(false);
        // The count is 2 because the first reload already sent one current request to metar.
        TestApp.waitFor(() -> count("current", "metar") == 2);
    }

    @Test
    public void providersAndHomeResolve() {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The default forecast provider differs from place to place.
        assertEquals("nws", manager.createWeatherRequest("5128581", "forecast").providerId);
        assertEquals("yrno", manager.createWeatherRequest("2643743", "forecast").providerId);
        WeatherManager.geti().setForecastProviderId("owm");
        assertEquals("owm", manager.createWeatherRequest("2643743", "forecast").providerId);
        assertEquals("2643743", manager.resolveId(Location.ID_HOME));
        assertNull(manager.resolveId(null));

        // geolocation: the home is the known place nearest to the device
        TestApp.placeDeviceAt(35.5, 139.9);
        assertEquals("1850147", manager.resolveId(Location.ID_HOME));
        manager.getGeoLocationInfo().setCurrentProviderId("owm");
        assertEquals("owm", manager.createWeatherRequest(Location.ID_HOME, "current").providerId);
        // apply() puts the change into effect, and the home falls back to 2643743 with its default
        // provider.
        manager.setGeoLocationEnabled(false);
        manager.apply();
        assertEquals("2643743", manager.resolveId(Location.ID_HOME));
        assertEquals("metar", manager.createWeatherRequest(Location.ID_HOME, "current").providerId);
    }
}
