/*
 * Gives each test a fresh app. start() sets the clock, starts WeatherServerStub on a port the OS
 * chooses, resets the singletons, reruns the Application, and finally points the script URL
 * preference at the server. Subclasses get this through startApp and stopServer. The static
 * helpers move the device, step the main looper and read the weather database, and test classes
 * that call restart() themselves use them too.
 */
package yo.lib.model;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.time.TimeUtils;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.server.WeatherServerStub;

/**
 * Starts the app as a new process would (Robolectric keeps statics between tests), with the
 * device clock at the real time and the script URL setting at the weather server stand-in,
 * started on a free port of 127.0.0.1. A test class that extends it starts so before each test,
 * with TimeUtils.now() following Robolectric's clock, which idle() moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "rs.lib.time")
public abstract class TestApp {
    /**
     * Subclasses read this server's logged queries to see which requests reached it.
     */
    protected WeatherServerStub myServer;

    @Before
    public void startApp() throws Exception {
        myServer = start();
    }

    @After
    public void stopServer() {
        // @After runs even when a test fails, so the server is always stopped.
        myServer.stop();
    }

    public static WeatherServerStub start() throws Exception {
        // The clock is set before the restart, so the app starts at the real time.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        WeatherServerStub server = new WeatherServerStub(new File("stubs/weather-data"));
        // Port 0 lets the OS pick a free port, and start() returns the port it got.
        int port = server.start(0);
        restart();
        // The URL is written after the restart. commit() writes synchronously, so the URL is in
        // place before the test's first request.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_server_script_url", "http://127.0.0.1:" + port + "/weather").commit();
        return server;
    }

    /**
     * Drops the process singletons and runs the Application's start again.
     */
    public static void restart() throws Exception {
        // Each of these classes keeps its singleton in a static field named ourInstance. Clearing
        // the field means the next accessor call builds a new instance.
        for (Class<?> c : new Class<?>[]{WeatherManager.class, WeatherDatabaseHolder.class, Host.class}) {
            Field field = c.getDeclaredField("ourInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resets the GMT correction to 0, so no offset from an earlier test carries over.
        TimeUtils.setGmtCorrectionMin(0);
        ((Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    /**
     * The device's last known position and the location permission, then the location manager
     * re-reads it.
     */
    public static void placeDeviceAt(double latitude, double longitude) {
        // The permission is granted first, so that the position can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        moveDeviceTo(latitude, longitude);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // invalidate() followed by apply() makes the manager re-read the position now, instead of
        // at its next apply.
        manager.invalidate();
        manager.apply();
    }

    /**
     * The device's last known position, which the location manager reads at its next apply().
     */
    public static void moveDeviceTo(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        android.location.Location position = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setTime(1);
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, position);
    }

    public static Location home() {
        // The Location follows ID_HOME, so it tracks whichever place the home resolves to.
        Location location = new Location(Host.getInstance().getModel().getLocationManager(), "test");
        location.setLocationId(Location.ID_HOME);
        return location;
    }

    /**
     * Runs the main thread's due work until the condition holds, for 10 s at most.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of a 10 ms sleep, about 10 s plus the time spent idling. The sleep
        // lets worker threads such as HTTP and database work move on, and the condition is checked
        // after every idle.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /**
     * Moves the clock on, running what falls due.
     */
    public static void idle(long ms) {
        // Moves Robolectric's clock ms ahead, running tasks as they fall due. idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The database row, read on a worker thread as Room wants.
     */
    public static WeatherCacheEntity dbEntity(final String locationId, final String requestId, final String providerId) throws Exception {
        // The read runs on a thread of its own. get() blocks until it ends and rethrows a failure
        // wrapped in ExecutionException.
        FutureTask<WeatherCacheEntity> task = new FutureTask<>(new Callable<WeatherCacheEntity>() {
            public WeatherCacheEntity call() {
                return WeatherDatabaseHolder.geti().getEntity(locationId, requestId, providerId);
            }
        });
        new Thread(task).start();
        return task.get();
    }
}
