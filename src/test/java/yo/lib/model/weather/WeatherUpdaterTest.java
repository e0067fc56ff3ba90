/*
 * Drives the automatic updater of the home location's current weather by advancing the idle clock
 * and counting the queries the test server received. Scheduling is seen through task(), which is
 * null between runs. Each test therefore checks that no task exists just before a deadline and
 * that a new query arrives just after it.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import yo.lib.model.TestApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.server.WeatherServerStub;

public class WeatherUpdaterTest extends TestApp {

    /**
     * The running current-weather task for 2643743, the home location, or null when none is in
     * flight.
     */
    private static WeatherTask task() {
        return WeatherManager.geti().findWeatherTask("2643743", "current");
    }

    @Test
    public void refreshesWhenTheRepliesMaxAgeHasPassed() throws Exception {
        final CurrentWeather current = TestApp.home().weather.current;
        current.setAutoUpdate(true);
        TestApp.waitFor(() -> current.have());
        // due maxAge + 65 s after the download
        TestApp.idle((WeatherServerStub.CURRENT_MAX_AGE_SEC + 64) * 1000L);
        // 64 s past maxAge, nothing may be running yet; the next 2 s pass the due time, so a
        // second query must follow.
        assertNull(task());
        TestApp.idle(2000);
        TestApp.waitFor(() -> myServer.queries.size() == 2);
    }

    @Test
    public void retriesAServerErrorAfter5sThen10s() throws Exception {
        Location location = TestApp.home();
        // With this provider id the server answers with an error, so every query fails and a retry
        // gets scheduled.
        location.getInfo().setCurrentProviderId("foreca");
        location.getInfo().apply();
        location.weather.current.setAutoUpdate(true);
        TestApp.waitFor(() -> myServer.queries.size() == 1 && task() == null);
        // No retry 4 s after the failure, and the second query by 6 s: the first delay lies
        // between them, at 5 s. Then 9 s and 11 s bracket the 10 s second delay.
        TestApp.idle(4000);
        assertNull(task());
        TestApp.idle(2000);
        TestApp.waitFor(() -> myServer.queries.size() == 2 && task() == null);
        TestApp.idle(9000);
        assertNull(task());
        TestApp.idle(2000);
        TestApp.waitFor(() -> myServer.queries.size() == 3);
    }

    @Test
    public void waitsForConnectivityAfterANoConnectionError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final CurrentWeather current = TestApp.home().weather.current;
        current.setAutoUpdate(true);
        // The entity holds a failed load and no task is running. Still, a whole idle hour below
        // starts no query: without a network the updater waits instead of retrying on a timer.
        TestApp.waitFor(() -> WeatherManager.geti().getCache().getEntity("2643743", "current", "metar", false) != null && task() == null);
        TestApp.idle(3600 * 1000);
        assertNull(task());
        assertEquals(0, myServer.queries.size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network info is put back and the connectivity broadcast is sent; exactly one query
        // must then load the weather.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestApp.waitFor(() -> current.have());
        assertEquals(1, myServer.queries.size());
    }
}
