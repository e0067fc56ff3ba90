/*
 * Builds the app's singletons once per process in a fixed order. It then gives the weather cache a
 * way to learn which location ids are still in use.
 */
package yo.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

import java.util.Collections;
import java.util.Set;

import rs.lib.Platform;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * Starts the app once a process: the platform, the weather cache database, the server, the known
 * places, then the host (locations, widgets).
 */
public class YoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Platform.init(this);
        Platform.get().tracker = new Tracker();
        WeatherDatabaseHolder.init(this);
        YoServer.init(this);
        LocationInfoCollection.init(this);
        // Host comes after Platform and LocationInfoCollection, as Host.init requires.
        Host.init(this);
        // purge only runs with a provider of the ids in use
        WeatherManager.geti().getCache().usedLocationIdsProvider = new WeatherCache.UsedLocationIdsProvider() {
            @Override
            public Set<String> provideUsedLocationIds() {
                // Resolved on each call, so the set follows home when it changes; the ids of other
                // locations are never in it.
                return Collections.singleton(Host.getInstance().getModel().getLocationManager().resolveId(Location.ID_HOME));
            }
        };
    }
}
