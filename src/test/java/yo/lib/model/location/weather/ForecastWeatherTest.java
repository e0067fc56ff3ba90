/*
 * Loads the home location's forecast through the test server, then checks the request it sent,
 * which forecast point is picked for a given time, the in-memory cache node and the database row.
 * The database row is checked last and with waitFor, because it is written after the forecast can
 * already be used.
 */
package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import rs.lib.time.TimeUtils;
import yo.lib.model.TestApp;
import yo.lib.model.weather.WeatherManager;

public class ForecastWeatherTest extends TestApp {
    private static final long HOUR = 3600000L;

    @Test
    public void loadsIsCachedAndFindsThePointOfATime() throws Exception {
        final ForecastWeather forecast = TestApp.home().weather.forecast;
        forecast.reload(false);
        // findForecastPointForGmt stays null until the reply is parsed, so polling it tells the
        // test when the load is done.
        TestApp.waitFor(() -> forecast.findForecastPointForGmt(TimeUtils.now()) != null);
        assertTrue(myServer.queries.get(0).startsWith("request=forecast&location=2643743&provider=yrno&"));
        // 3 h intervals from 3 h before the current hour: 11, 12, 13 °C ...
        long now = TimeUtils.now().getTime();
        assertEquals(12, forecast.findForecastPointForGmt(new Date(now)).getWeather().temperature, 0);
        assertEquals(13, forecast.findForecastPointForGmt(new Date(now + 3 * HOUR)).getWeather().temperature, 0);
        // 100 hours ahead lies past the last forecast point, so no point is found and null comes
        // back.
        assertNull(forecast.findForecastPointForGmt(new Date(now + 100 * HOUR)));
        assertTrue(WeatherManager.geti().getCache().getNode("2643743", "forecast", "yrno", false) != null);
        TestApp.waitFor(() -> TestApp.dbEntity("2643743", "forecast", "yrno") != null);
    }
}
