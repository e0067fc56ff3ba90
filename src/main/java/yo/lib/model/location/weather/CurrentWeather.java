/*
 * Keeps one location's current-conditions weather model in step with the shared weather cache and
 * the global weather manager. The constructor registers listeners for new tasks, cache changes and
 * provider changes; dispose() removes them again. update() reads the cache entity on the main
 * thread, then applies its JSON, error and link to the Weather model on the location's thread,
 * recomputes expiry and fires onChange. reload() starts or reuses a "current" WeatherTask, and the
 * one-shot expiration timer flips the expired flag once the data outlives its allowed age.
 */
package yo.lib.model.location.weather;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.u.TaskEvent;
import rs.lib.u.TaskLaunchEvent;
import rs.lib.util.DelayTimer;
import rs.lib.util.ObjectUtils;
import rs.lib.w.ThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

public final class CurrentWeather {
    private Location myLocation;
    public EventDispatcher onChange;
    public EventDispatcher onNewTask;
    public Weather weather;
    /**
     * Allowed data ages in seconds: 3 hours by default, 80 minutes for station data and 8 hours in
     * presentation-safe mode.
     */
    private static final long DEFAULT_EXPIRATION_AGE_SEC = 10800;
    private static final long PWS_EXPIRATION_AGE_SEC = 4800;
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 28800;
    /**
     * when set, the longer presentation safe expiration age is used
     */
    public boolean presentationSafeExpirationAge = false;
    /**
     * One-shot timer whose period is recomputed by updateExpired(); its tick only sets the expired
     * flag.
     */
    private DelayTimer myExpirationTimer;
    private boolean myIsExpired = false;
    /**
     * Forwards manager task launches to onNewTask, but only for this location's "current" request,
     * re-dispatched on the location's thread. It does nothing once dispose() has cleared the
     * location.
     */
    public EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            if(CurrentWeather.this.myLocation == null) {
                return;
            }
            final WeatherTask task = (WeatherTask)((TaskEvent)e).getTask();
            WeatherRequest request = task.getRequest();
            String id = request.locationId;
            String requestId = request.requestId;
            // Matches the resolved id, not the raw location id, because requests carry the
            // resolved id.
            boolean isLocation = ObjectUtils.equal(id, CurrentWeather.this.getResolvedId());
            boolean isCurrent = ObjectUtils.equal(requestId, "current");
            boolean isThis = isLocation&&isCurrent;
            if(isThis) {
                CurrentWeather.this.myLocation.getThreadController().invokeLater(new Runnable(){
                    public void run(){
                        TaskEvent ev = new TaskLaunchEvent(task);
                        CurrentWeather.this.onNewTask.dispatch(ev);
                    }
                });
            }
        }
    };
    private WeatherUpdater myAutoUpdater;
    private boolean myIsAutoUpdate = false;
    /**
     * Refreshes from the cache when an entry for this location's "current" request changes. The id
     * match runs inside the posted runnable, so it uses the resolved id in effect when the
     * runnable runs.
     */
    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            WeatherCache.WeatherChangeEvent event = (WeatherCache.WeatherChangeEvent)e;
            final String locationId = event.locationId;
            final String requestId = event.requestId;
            // A cache event arriving after the location was cleared throws here instead of being
            // ignored.
            if (CurrentWeather.this.myLocation == null) {
                throw new RuntimeException("myLocation is null");
            }
            if (CurrentWeather.this.myLocation.isDisposed()) {
                return;
            }
            CurrentWeather.this.myLocation.getThreadController().invokeLater(new Runnable(){

                @Override
                public void run() {
                    if(ObjectUtils.equal(locationId, CurrentWeather.this.getResolvedId()) && ObjectUtils.equal(requestId, "current")) {
                        CurrentWeather.this.update();
                    }
                }
                
            });
        }
    };
    /**
     * On a global provider switch, rebuilds the auto-updater's request for the new provider, shows
     * cached data, starts an unforced reload and fires onChange.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            ThreadController threadController = CurrentWeather.this.myLocation.getThreadController();
            if (threadController == null) {
                new RuntimeException("threadController is null, skipped");
            } else {
                threadController.invokeLater(new Runnable(){
                    
                    @Override
                    public void run() {
                        // A disposed location, or one without an id, is skipped. Otherwise the
                        // request is rebuilt for the new provider, cached data is shown, and an
                        // unforced reload starts.
                        if(CurrentWeather.this.myLocation == null || CurrentWeather.this.myLocation.getLocationId()==null) {
                            return;
                        }
                        CurrentWeather.this.myAutoUpdater.setRequest(CurrentWeather.this.createLoadRequest());
                        CurrentWeather.this.update();
                        CurrentWeather.this.reload(false);
                        EventWithData event = new EventWithData("change", new Object());
                        CurrentWeather.this.onChange.dispatch(event);
                    }
                });
            }
        }

    };
    
    private static final String LOG_TAG = "CurrentWeather";
    private WeatherLink myWeatherLink;
    private EventListener tickExpired = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            CurrentWeather.this.setExpired(true);
        }
    };
    private JSONObject myDebugJson;
    private String myLastResponseProviderId;

    /**
     * The timer's initial period is a placeholder; updateExpired() sets the real one. The three
     * manager listeners keep this instance reachable from the WeatherManager singleton until
     * dispose() removes them.
     */
    public CurrentWeather(Location location) {
        this.myLocation = location;
        this.weather = new Weather();
        this.myExpirationTimer = new DelayTimer(1000, 1);
        this.myExpirationTimer.tickSignal.add(this.tickExpired);
        this.myWeatherLink = new WeatherLink();
        this.myAutoUpdater = new WeatherUpdater(location);
        this.myAutoUpdater.name = "current/" + this.myLocation.name;
        WeatherManager.geti().onNewTask.add(this.onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.add(this.onWeatherChange);
        WeatherManager.geti().onProviderChange.add(this.onGlobalProviderChange);
        this.onChange = new EventDispatcher();
        this.onNewTask = new EventDispatcher();
    }

    /**
     * Listeners are removed at once, but disposing the updater and clearing the location wait for
     * the main thread. Runnables already queued that check for a null location then become no-ops.
     */
    public void dispose() {
        this.myExpirationTimer.stop();
        WeatherManager.geti().onNewTask.remove(this.onLoadTaskLaunch);
        WeatherManager.geti().getCache().onWeatherChange.remove(this.onWeatherChange);
        WeatherManager.geti().onProviderChange.remove(this.onGlobalProviderChange);
        Platform.get().mainThreadController.invokeLater(new Runnable(){
            @Override
            public void run() {
                CurrentWeather.this.myAutoUpdater.dispose();
                CurrentWeather.this.myAutoUpdater = null;
                CurrentWeather.this.myLocation = null;
            }
        });
    }

    /**
     * Rebuilds the updater request for the changed location and refreshes from the cache. The ICAO
     * check then runs on the main thread, using the ids captured here.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        this.myAutoUpdater.setRequest(request);
        update();
        final String resolvedId = this.myLocation.getResolvedId();
        final String providerId = this.myLocation.getCurrentProviderId();
        Platform.get().mainThreadController.invokeLater(new Runnable(){
            @Override
            public void run() {
                CurrentWeather.this.handleIcaoChangeInMainThread(resolvedId, providerId);
            }
        });
    }

    /**
     * Always asks the location manager for a "current" request keyed by the unresolved location
     * id.
     */
    public WeatherRequest createLoadRequest() {
        String locationId = this.myLocation.getLocationId();
        WeatherRequest request = this.myLocation.getLocationManager().createWeatherRequest(locationId, "current");
        return request;
    }
    
    /**
     * True when the cache entry for this location, the "current" request and the request's
     * provider has expired.
     */
    public boolean needUpdate() {
        WeatherRequest request = createLoadRequest();
        return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
    }

    /**
     * Returns null when no server instance exists. The local cache is always bypassed; force also
     * bypasses the server cache and marks the task as manual.
     */
    @Nullable
    @UiThread
    public WeatherTask reload(boolean force) {
        if (YoServer.geti() == null) {
        	return null;
        }
        
        WeatherRequest request = createLoadRequest();
        request.ignoreLocalCache = true;
        request.ignoreServerCache = force;
        Log.debug(LOG_TAG, "reload: request.locationId=%s, forceUpdate=%b", request.locationId, force);
        // A running task for the same location and "current" is returned as is, so a forced call
        // made while an unforced task runs does not force anything.
        WeatherTask task = WeatherManager.geti().findWeatherTask(request.locationId, "current");
        if (task != null) {
            Log.debug(LOG_TAG, "reload: task already running");
            return task;
        }
        task = new WeatherTask(request);
        task.manual = force;
        task.setName(task.getName() + ", from MetarCurrentWeather.post()");
        task.start();
        return task;
    }

    /**
     * Recomputes expiry from the model's update time. Example: with the default 10800 s age and
     * data 7200 s old, ttl is 3600 s, so the timer fires after 3,601,000 ms. With data 14400 s
     * old, ttl is negative and the model is marked expired at once.
     */
    private void updateExpired() {
        setExpired(false);
        this.myExpirationTimer.stop();
        Weather weather = getWeather();
        Date updateTime = weather.updateTime.value;
        // Without an update time, or with one in the future, the model stays not expired and no
        // timer runs.
        if(updateTime == null) return;
        long d = TimeUtils.now().getTime();
        long passedSec = (long)((d - updateTime.getTime()) / 1000.0f);
        if(passedSec<0) {
            return;
        }
        long ageSec = this.presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_SEC : DEFAULT_EXPIRATION_AGE_SEC;
        
        // Station info overrides the age even when presentation-safe mode is on.
        if(this.myLocation.getInfo().getStationInfo()!=null) {
            // weather from a station expires sooner
            ageSec = PWS_EXPIRATION_AGE_SEC;
        }
        
        long ttlSec = ageSec - passedSec;
        long ttl = ttlSec*1000;
        if(ttl<0) {
            setExpired(true);
            return;
        }
        // The extra second makes the tick land just past the expiry boundary.
        ttl += 1000;
        this.myExpirationTimer.setPeriod(ttl);
        this.myExpirationTimer.setRepeatCount(1);
        this.myExpirationTimer.start();
    }
    
    /**
     * onChange fires only when the flag actually changes value.
     */
    public void setExpired(boolean isExpired) {
        if (this.myIsExpired == isExpired) {
            return;
        }
        this.myIsExpired = isExpired;
        EventWithData e = new EventWithData("change", new Object());
        this.onChange.dispatch(e);
    }
    
    public boolean isExpired() {
        return this.myIsExpired;
    }

    /**
     * Ids are captured on the calling thread before the hop to the main thread. The cache is read
     * on the main thread and the model is updated on the location's thread.
     */
    private void update() {
        final String resolvedId = getResolvedId();
        final String id = this.myLocation.getCurrentProviderId();
        Platform.get().mainThreadController.invokeLater(new Runnable(){
            @Override
            public void run() {
                if(CurrentWeather.this.myLocation==null) return;
                WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "current", id, false);
                // Debug JSON, when set, replaces whatever the cache returned.
                if(CurrentWeather.this.myDebugJson!=null) {
                    entity = new WeatherCacheEntity("debug", "debug", "debug");
                    entity.setJson(CurrentWeather.this.myDebugJson);
                }
                // The entity is cloned so that the location thread works on its own copy rather
                // than the cache's object.
                final WeatherCacheEntity glEntity = entity!=null ? (WeatherCacheEntity)entity.clone() : null;
                CurrentWeather.this.myLocation.getThreadController().invokeLater(new Runnable(){
                    @Override
                    public void run() {
                        JSONObject json = null;
                        if(glEntity!=null) json=glEntity.getJson();
                        JSONObject provider = JsonUtil.getJson(json, "provider");
                        // Stores the provider id reported inside the response, which may differ
                        // from the location's configured provider.
                        CurrentWeather.this.myLastResponseProviderId = JsonUtil.getAttribute(provider, "id");
                        
                        CurrentWeather.this.weather.reflectJson(json);
                        LoadError error = null;
                        if(glEntity!=null) {
                            error = glEntity.getError();
                        }
                        // A stored load error is set after reflectJson and before apply(), so
                        // apply() sees both the data and the error.
                        if(error!=null) {
                            CurrentWeather.this.weather.setError(error.getId(), error.getMessage());
                        }
                        CurrentWeather.this.weather.apply();
                        JSONObject link = JsonUtil.getJson(json, "link");
                        CurrentWeather.this.myWeatherLink.readJson(link);
                        
                        // Expiry is recomputed from the freshly applied update time before
                        // listeners hear of the change.
                        CurrentWeather.this.updateExpired();

                        EventWithData e = new EventWithData("change", new Object());
                        CurrentWeather.this.onChange.dispatch(e);
                    }
                });
            }
        });
    }

    /**
     * Copies the station's icao_id from the cached "current" response into the location's server
     * info. info.apply() runs only when the id is new or differs. Skipped entirely in unit tests.
     */
    private void handleIcaoChangeInMainThread(String resolvedId, String providerId) {
        if (Log.isUnitTest) {
            return;
        }
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "current", providerId, false);
        JSONObject json = entity != null ? entity.getJson() : null;
        if(json==null) return;

        JSONObject stationJson = JsonUtil.getJson(json, "station");
        if(stationJson==null) {
            return;
        }
        String stationId = JsonUtil.getAttribute(stationJson, "icao_id");
        if(stationId==null) return;

        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        // Missing location info is logged and ignored rather than thrown.
        if(info==null) {
            Log.error("checkIcaoChange(), myLocation.info missing");
            return;
        }
        String icao = info.getServerInfo().getIcao();
        boolean isChanged = icao==null || !icao.equals(stationId);
        if(!isChanged) return;
        info.getServerInfo().setIcao(stationId);
        info.apply();
    }

    /**
     * The flag is stored at once, but the updater is started or stopped on the main thread. After
     * dispose() the updater is null and the call is dropped.
     */
    public void setAutoUpdate(final boolean isAutoUpdate) {
        if (this.myIsAutoUpdate == isAutoUpdate) return;
        this.myIsAutoUpdate = isAutoUpdate;
        Platform.get().mainThreadController.invokeLater(new Runnable(){
            public void run(){
                if(CurrentWeather.this.myAutoUpdater==null) return;
                CurrentWeather.this.myAutoUpdater.run(isAutoUpdate);
            }
        });
    }
    public Weather getWeather() {
        return this.weather;
    }

    public boolean have() {
        Weather model = getWeather();
        return model.have;
    }
    
    /**
     * The configured provider, unlike getLastResponseProviderId(), which is what the last applied
     * response reported.
     */
    public String getProviderId() {
        return myLocation.getCurrentProviderId();
    }

    public WeatherLink getWeatherLink() {
        return this.myWeatherLink;
    }
    
    @Override
    public String toString() {
        return this.weather.toString();
    }

    public Date getUpdateTime() {
        return this.weather.updateTime.value;
    }

    private String getResolvedId() {
        return this.myLocation.getResolvedId();
    }

    public String getLastResponseProviderId() {
        return this.myLastResponseProviderId;
    }

    public WeatherUpdater getAutoUpdater() {
        return this.myAutoUpdater;
    }
    

    /**
     * A non-null value makes every later update() show this JSON instead of cached data; passing
     * null returns to the cache.
     */
    public void setDebugJson(JSONObject json) {
        this.myDebugJson = json;
        this.update();
    }
}
