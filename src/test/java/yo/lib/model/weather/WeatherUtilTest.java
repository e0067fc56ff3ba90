/*
 * Loads the home location's current weather from the test server and checks the text that
 * WeatherUtil.formatDescription builds from it.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import yo.lib.model.TestApp;
import yo.lib.model.location.weather.CurrentWeather;

public class WeatherUtilTest extends TestApp {

    @Test
    public void skyDescriptionIsTranslatedTokenByToken() throws Exception {
        final CurrentWeather current = TestApp.home().weather.current;
        // reload(false) starts the download; once have() is true, current.weather is filled.
        current.reload(false);
        TestApp.waitFor(() -> current.have());
        // no translations are bundled: every token comes back in English, none lost
        assertEquals("Light Rain Showers, Fog In Vicinity", WeatherUtil.formatDescription(current.weather));
    }
}
