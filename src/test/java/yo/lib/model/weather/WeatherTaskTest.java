/*
 * Runs WeatherTask and WeatherLoadTask against the test server. Cancelling a started task must
 * reach its LoadTask and leave the cache entity untouched, and the load task's URL and its
 * handling of a null reply are checked without a real download.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.n.LoadTask;
import yo.lib.model.TestApp;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * A weather task and its download, against the weather server stand-in.
 */
public class WeatherTaskTest extends TestApp {

    @Test
    public void aCancelledTaskCancelsItsDownloadAndTheCacheStaysAsItWas() throws Exception {
        WeatherRequest request = TestApp.home().weather.current.createLoadRequest();
        // an expired entity: the download starts at once
        WeatherCacheEntity entity = WeatherManager.geti().getCache().put(request.locationId, request.requestId, request.providerId, new JSONObject(), false, false);
        WeatherTask task = new WeatherTask(request);
        task.start();
        // Taken before cancel, so the load task's own finished and cancelled flags can still be
        // checked afterwards.
        final LoadTask load = task.getLoadTask();
        task.cancel();
        TestApp.waitFor(() -> load.isFinished());
        assertTrue(load.isCancelled());
        // The download time is still null, so the cancelled load never recorded a successful
        // download on the entity.
        assertNull(entity.getSuccessfulDownloadTime());
    }

    @Test
    public void theUrlBustsTheHttpCacheOnlyWhenAskedAndANullReplyIsAnError() throws Exception {
        WeatherRequest request = TestApp.home().weather.current.createLoadRequest();
        assertFalse(new WeatherLoadTask(request).getUrl().contains("no_cache="));
        request.ignoreHttpCache = true;
        WeatherLoadTask task = new WeatherLoadTask(request);
        assertTrue(task.getUrl().contains("&no_cache="));
        task.start();
        // A null JSON reply is passed in directly, as if the server had answered with nothing; the
        // task must end with an error.
        task.doJsonComplete(null);
        assertEquals("Update error", task.getError().getMessage());
    }
}
