package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.time.TimeUtils;
import yo.lib.model.TestApp;
import yo.lib.model.weather.WeatherManager;
import yo.server.WeatherServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rs.lib.time")
public class ForecastWeatherTest {
    private static final long HOUR = 3600000L;
    private WeatherServerStub myServer;

    @Before
    public void setUp() throws Exception {
        myServer = TestApp.start();
    }

    @After
    public void tearDown() {
        myServer.stop();
    }

    @Test
    public void loadsIsCachedAndFindsThePointOfATime() throws Exception {
        final ForecastWeather forecast = TestApp.home().weather.forecast;
        forecast.reload(false);
        TestApp.waitFor(() -> forecast.findForecastPointForGmt(TimeUtils.now()) != null);
        assertTrue(myServer.queries.get(0).startsWith("request=forecast&location=2643743&provider=yrno&"));
        // 3 h intervals from 3 h before the current hour: 11, 12, 13 °C ...
        long now = TimeUtils.now().getTime();
        assertEquals(12, forecast.findForecastPointForGmt(new Date(now)).getWeather().temperature, 0);
        assertEquals(13, forecast.findForecastPointForGmt(new Date(now + 3 * HOUR)).getWeather().temperature, 0);
        assertNull(forecast.findForecastPointForGmt(new Date(now + 100 * HOUR)));
        assertTrue(WeatherManager.geti().getCache().getNode("2643743", "forecast", "yrno", false) != null);
        TestApp.waitFor(() -> TestApp.dbEntity("2643743", "forecast", "yrno") != null);
    }
}
