package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.TestApp;
import yo.lib.model.location.weather.CurrentWeather;
import yo.server.WeatherServerStub;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rs.lib.time")
public class WeatherUtilTest {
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
    public void skyDescriptionIsTranslatedTokenByToken() throws Exception {
        final CurrentWeather current = TestApp.home().weather.current;
        current.reload(false);
        TestApp.waitFor(() -> current.have());
        // no translations are bundled: every token comes back in English, none lost
        assertEquals("Light Rain Showers, Fog In Vicinity", WeatherUtil.formatDescription(current.weather));
    }
}
