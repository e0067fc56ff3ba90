/*
 * Keeps the forecast points of one Location and tells listeners when they change. It follows three
 * WeatherManager sources. New load tasks for this location's forecast are sent again on onNewTask,
 * cache changes for it rebuild the points, and a global provider change re-targets the auto
 * updater and reloads. Work moves between threads: listener callbacks post to the location's
 * thread, and the cache is read on the main thread. Points are then built and dispatched on the
 * location thread, where findForecastPointForGmt reads them. dispose must undo the constructor's
 * registrations.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.u.TaskEvent;
import rs.lib.u.TaskLaunchEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;

/**
 * The forecast of one location, the twin of CurrentWeather for the "forecast" request. Its
 * points come from the "intervals/interval" list of the cached reply.
 */
public final class ForecastWeather {
    public EventDispatcher onChange = new EventDispatcher();
    /**
     * Dispatches a TaskLaunchEvent on the location thread for forecast tasks of the resolved id.
     */
    public EventDispatcher onNewTask = new EventDispatcher();
    /**
     * Set to null on the main thread by dispose; queued runnables check for that.
     */
    private Location myLocation;
    private WeatherUpdater myAutoUpdater;
    private boolean myIsAutoUpdate = false;
    /**
     * Replaced whole on the location thread and never changed in place.
     */
    private List<WeatherPoint> myPoints = new ArrayList<>();

    private EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            if (myLocation == null) return;
            final WeatherTask task = (WeatherTask) ((TaskEvent) e).getTask();
            WeatherRequest request = task.getRequest();
            // Only tasks whose request names this location's resolved id and the "forecast"
            // request pass.
            if (!ObjectUtils.equal(request.locationId, myLocation.getResolvedId()) || !ObjectUtils.equal(request.requestId, "forecast")) return;
            myLocation.getThreadController().invokeLater(new Runnable() {
                public void run() {
                    onNewTask.dispatch(new TaskLaunchEvent(task));
                }
            });
        }
    };

    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            final WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent) e;
            // Checked again inside the runnable, as dispose may clear myLocation before it runs.
            if (myLocation == null || myLocation.isDisposed()) return;
            myLocation.getThreadController().invokeLater(new Runnable() {
                public void run() {
                    if (myLocation != null && ObjectUtils.equal(event.locationId, myLocation.getResolvedId()) && ObjectUtils.equal(event.requestId, "forecast")) {
                        update();
                    }
                }
            });
        }
    };

    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            myLocation.getThreadController().invokeLater(new Runnable() {
                public void run() {
                    // Without an id there is no request to make.
                    if (myLocation == null || myLocation.getLocationId() == null) return;
                    myAutoUpdater.setRequest(createLoadRequest());
                    update();
                    // A non-forced reload, which reuses a running forecast task if one exists.
                    reload(false);
                }
            });
        }
    };

    public ForecastWeather(Location location) {
        myLocation = location;
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "forecast/" + location.name;
        // These registrations hold this object from the WeatherManager singleton until dispose
        // removes them.
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
    }

    /**
     * As CurrentWeather.dispose: the updater goes on the main thread.
     */
    public void dispose() {
        WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
        // Listeners are removed at once; the updater's disposal and the clearing of myLocation
        // come later on the main thread.
        Platform.get().mainThreadController.invokeLater(new Runnable() {
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
            }
        });
    }

    public void onLocationChange() {
        // Re-targets the updater to the current id and rebuilds the points from the cache without
        // starting a load.
        myAutoUpdater.setRequest(createLoadRequest());
        update();
    }

    private WeatherRequest createLoadRequest() {
        // Passes the raw id so the home and geolocation provider rules apply.
        return myLocation.getLocationManager().createWeatherRequest(myLocation.getLocationId(), "forecast");
    }

    public boolean needUpdate() {
        WeatherRequest request = createLoadRequest();
        // True when the cache entry for the resolved id and provider is expired.
        return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
    }

    /**
     * As CurrentWeather.reload: null without a server, a running forecast task of the location is
     * returned instead of a new one.
     */
    @Nullable
    @UiThread
    public WeatherTask reload(boolean force) {
        if (YoServer.geti() == null) return null;
        WeatherRequest request = createLoadRequest();
        // The local cache is always skipped; force also skips the server cache and marks the task
        // manual.
        request.ignoreLocalCache = true;
        request.ignoreServerCache = force;
        // Looked up by resolved id and "forecast" only, so a running task is returned even when it
        // was started with other flags.
        WeatherTask task = WeatherManager.geti().findWeatherTask(request.locationId, "forecast");
        if (task != null) return task;
        task = new WeatherTask(request);
        task.manual = force;
        task.start();
        return task;
    }

    public void setAutoUpdate(final boolean isAutoUpdate) {
        // Setting the same value again posts nothing.
        if (myIsAutoUpdate == isAutoUpdate) return;
        myIsAutoUpdate = isAutoUpdate;
        Platform.get().mainThreadController.invokeLater(new Runnable() {
            public void run() {
                // Null once dispose has run on the main thread.
                if (myAutoUpdater == null) return;
                myAutoUpdater.run(isAutoUpdate);
            }
        });
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    /**
     * The point whose interval holds the instant; null when none does.
     */
    public WeatherPoint findForecastPointForGmt(Date gmt) {
        for (WeatherPoint p : myPoints) {
            // Start is included and finish excluded. Example: with points 10:00 to 13:00 and 13:00
            // to 16:00, 13:00 matches the second; the first match in list order wins.
            if (!gmt.before(p.myStart) && gmt.before(p.myFinish)) return p;
        }
        return null;
    }

    /**
     * Reads the cache on the main thread, then builds the points on the location thread.
     */
    private void update() {
        // Taken on the calling thread, so the main-thread read uses the ids as of this call.
        final String resolvedId = myLocation.getResolvedId();
        final String providerId = myLocation.getForecastProviderId();
        Platform.get().mainThreadController.invokeLater(new Runnable() {
            public void run() {
                if (myLocation == null) return;
                WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "forecast", providerId, false);
                // The JSON comes from a clone of the cached entity rather than the shared one; no
                // entity passes null to readPoints.
                final JSONObject json = entity != null ? ((WeatherCacheEntity) entity.clone()).getJson() : null;
                myLocation.getThreadController().invokeLater(new Runnable() {
                    public void run() {
                        myPoints = readPoints(json);
                        // Dispatched even when the list is empty or unchanged.
                        onChange.dispatch(new EventWithData("change", new Object()));
                    }
                });
            }
        });
    }

    private static List<WeatherPoint> readPoints(JSONObject json) {
        List<WeatherPoint> points = new ArrayList<>();
        JSONArray intervals = JsonUtil.getArray(JsonUtil.getJson(json, "intervals"), "interval", false);
        // A missing list gives no points.
        for (int i = 0; intervals != null && i < intervals.length(); i++) {
            JSONObject interval = intervals.optJSONObject(i);
            Date start = TimeUtils.parseTime(JsonUtil.getAttribute(interval, "start"));
            Date finish = TimeUtils.parseTime(JsonUtil.getAttribute(interval, "finish"));
            // Intervals whose start or finish parses to null are skipped.
            if (start == null || finish == null) continue;
            Weather weather = new Weather();
            weather.reflectJson(interval);
            // Each point's Weather is applied before it is stored.
            weather.apply();
            points.add(new WeatherPoint(start, finish, weather));
        }
        return points;
    }
}
