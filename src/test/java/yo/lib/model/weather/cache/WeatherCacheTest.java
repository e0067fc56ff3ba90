/*
 * Tests WeatherCache directly: how entities are keyed, when they expire, what invalidate removes
 * and how the database follows, and how a server clock running ahead sets the GMT correction.
 * Entities are aged by moving their successful download time back from TimeUtils.now(), so no real
 * time has to pass.
 */
package yo.lib.model.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import rs.lib.LoadError;
import rs.lib.time.TimeUtils;
import yo.lib.model.TestApp;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;

public class WeatherCacheTest extends TestApp {
    private static final long HOUR = 3600000L;
    private WeatherCache myCache;

    @Before
    public void setUp() {
        myCache = WeatherManager.geti().getCache();
    }

    /**
     * Stores an entity under provider "p" and moves its download back by ageMs; for example, 25 *
     * HOUR makes it a download from 25 hours ago.
     */
    private WeatherCacheEntity put(String locationId, String requestId, long ageMs) {
        WeatherCacheEntity entity = myCache.put(locationId, requestId, "p", new JSONObject(), false, false);
        entity.setSuccessfulDownloadTime(new Date(TimeUtils.now().getTime() - ageMs));
        return entity;
    }

    @Test
    public void keysIgnoreAnEmptyProviderAndExpiryIsMaxAgePlus65s() {
        WeatherCacheEntity entity = myCache.put("2643743", "current", null, new JSONObject(), false, false);
        assertEquals("", entity.getProviderId());
        // A location id with spaces around it finds the same object, so ids are trimmed before
        // lookup; a null provider finds the entity stored with "".
        assertSame(entity, myCache.getEntity(" 2643743 ", "current", null, false));
        assertNull(myCache.getEntity("2643743", "current", "", false));
        assertTrue(entity.isExpired());
        // With an expire age of 600 s the limit is 665 s: an entity 664 s old is still fresh, and
        // one 666 s old is expired.
        entity.setExpireAgeSec(600);
        entity.setSuccessfulDownloadTime(new Date(TimeUtils.now().getTime() - 664 * 1000));
        assertFalse(entity.isExpired());
        entity.setSuccessfulDownloadTime(new Date(TimeUtils.now().getTime() - 666 * 1000));
        assertTrue(entity.isExpired());
        // no maxAge: 30 min
        entity.setExpireAgeSec(-1);
        // The entity is 666 s old, about 11 minutes, which is inside the 30 minutes used when
        // there is no max age.
        assertFalse(entity.isExpired());
    }

    @Test
    public void purgeDropsCurrentWeatherAfterADayAndForecastsAfter3DaysAndTheDatabaseFollows() throws Exception {
        final WeatherCacheEntity old = put("2643743", "current", 25 * HOUR);
        // The row is inserted on a separate thread that is joined, so it is in the database before
        // the purge that must remove it.
        Thread insert = new Thread(() -> WeatherDatabaseHolder.geti().insertAll(old));
        insert.start();
        insert.join();
        assertNotNull(TestApp.dbEntity("2643743", "current", "p"));
        put("2643743", "forecast", 25 * HOUR);
        WeatherCacheEntity kept = put("1850147", "current", HOUR);
        kept.setError(new LoadError("noConnection", "No connection"));
        kept.setUpdated(true);
        // Expected to survive: the London forecast at 25 h (under 3 days) and the 1850147 current
        // entry at 1 h. Expected to go: the London current entry at 25 h (over a day) and the
        // 1850147 forecast at 73 h.
        put("1850147", "forecast", 73 * HOUR);
        // Created with no download time at all; the purge must keep it rather than treat it as
        // infinitely old.
        myCache.getEntity("5128581", "current", null, true);
        myCache.invalidate();
        TestApp.idle(0);
        assertNull(myCache.getEntity("2643743", "current", "p", false));
        assertNotNull(myCache.getEntity("2643743", "forecast", "p", false));
        assertNotNull(myCache.getEntity("1850147", "current", "p", false));
        assertNull(myCache.getEntity("1850147", "forecast", "p", false));
        assertNotNull(myCache.getEntity("5128581", "current", null, false));
        TestApp.waitFor(() -> TestApp.dbEntity("2643743", "current", "p") == null && TestApp.dbEntity("1850147", "current", "p") != null);
        // The kept entity reaches the database together with its error, not only its data.
        assertEquals("noConnection", TestApp.dbEntity("1850147", "current", "p").getError().getId());
    }

    @Test
    public void aServerClockAheadGivesAGmtCorrectionInHalfHours() throws Exception {
        myServer.clockShiftMs = 130 * 60 * 1000L;
        final CurrentWeather current = TestApp.home().weather.current;
        current.reload(false);
        TestApp.waitFor(() -> current.have());
        // A clock 130 minutes ahead gives 120 here, and 190 gives 180 below: the correction is
        // kept in whole half hours.
        assertEquals(120, TimeUtils.getGmtCorrectionMin());

        // a request id built at runtime
        myServer.clockShiftMs = 190 * 60 * 1000L;
        WeatherRequest request = current.createLoadRequest();
        // Equal to "current" but a separate String object, so the id has to be matched by value.
        request.requestId = new StringBuilder("curr").append("ent").toString();
        // Bypasses the fresh local entry, so a second reply actually arrives, this time with the
        // new clock.
        request.ignoreLocalCache = true;
        final WeatherTask task = new WeatherTask(request);
        task.start();
        TestApp.waitFor(() -> task.isFinished());
        assertEquals(180, TimeUtils.getGmtCorrectionMin());
    }
}
