/*
 * Follows the home's current weather through load, caching, expiry and server error. It checks the
 * in-memory cache node, the database row written after it, and the state that a failed request
 * leaves behind. The restart test stops the server first, so a reading after the restart can only
 * come from the database.
 */
package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.time.TimeUtils;
import yo.lib.model.TestApp;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUtil;

public class CurrentWeatherTest extends TestApp {

    @Test
    public void loadsIsCachedAndIsReadBackFromTheDatabaseAfterARestart() throws Exception {
        final CurrentWeather current = TestApp.home().weather.current;
        current.reload(false);
        TestApp.waitFor(() -> current.have());
        assertEquals(12, current.weather.temperature, 0);
        // The first query is the current request for the home with the default provider.
        assertTrue(myServer.queries.get(0), myServer.queries.get(0).startsWith("request=current&location=2643743&provider=metar&"));
        assertNotNull(WeatherManager.geti().getCache().getNode("2643743", "current", "metar", false));
        // The database row is written asynchronously, so the test waits until dbEntity() finds it.
        TestApp.waitFor(() -> TestApp.dbEntity("2643743", "current", "metar") != null);

        // no server after the restart: the weather can only come from the database
        myServer.stop();
        TestApp.restart();
        final CurrentWeather again = TestApp.home().weather.current;
        again.reload(false);
        TestApp.waitFor(() -> again.have());
        assertEquals(12, again.weather.temperature, 0);
        // The query count stays at 1: nothing reached the server after the restart.
        assertEquals(1, myServer.queries.size());
    }

    @Test
    public void isMarkedExpiredWhenTheStationsWeatherIs80MinutesOld() throws Exception {
        final CurrentWeather current = TestApp.home().weather.current;
        current.reload(false);
        TestApp.waitFor(() -> current.have());
        assertFalse(current.isExpired());
        // 4800 s is 80 min past the update time, so left is the number of ms still remaining
        // before that point.
        long left = current.getUpdateTime().getTime() + 4800 * 1000 - TimeUtils.now().getTime();
        // One second short of the limit the weather is still fresh. Three seconds more puts the
        // clock 2 s past it.
        TestApp.idle(left - 1000);
        assertFalse(current.isExpired());
        TestApp.idle(3000);
        assertTrue(current.isExpired());
    }

    @Test
    public void aServerErrorEndsTheTaskAndStaysWithEntityAndWeather() throws Exception {
        Location location = TestApp.home();
        // The server does not know this provider, so the request fails.
        location.getInfo().setCurrentProviderId("foreca");
        location.getInfo().apply();
        final WeatherTask task = location.weather.current.reload(false);
        TestApp.waitFor(() -> task.isFinished());
        assertEquals("id=unknownProvider, Unknown provider: foreca", task.getError().getMessage());
        // The error is stored on the cache entity for that provider.
        assertNotNull(WeatherManager.geti().getCache().getEntity("2643743", "current", "foreca", false).getError());
        final CurrentWeather current = location.weather.current;
        TestApp.waitFor(() -> current.weather.errorId != null);
        // Once the weather carries an errorId, the formatted update time reads "Update error".
        assertEquals("Update error", WeatherUtil.formatUpdateTime(current.weather));
    }
}
