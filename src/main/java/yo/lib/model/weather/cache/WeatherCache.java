/*
 * Keeps an in-memory map of weather entities keyed by location, request and provider, and mirrors
 * changed entries into a Room database on worker threads. Finished load tasks enter through
 * update(); callers can also use put or putEntity. Each of these can flag an entity as updated and
 * call invalidate(). When the ValidatableData base calls doValidate, save() purges stale entries,
 * snapshots the flagged ones and starts a SaveTask. A save requested while one is running is
 * deferred through myIsSavePending and restarted by onSaveTaskFinish, and listeners learn of
 * changes through onWeatherChange.
 */
package yo.lib.model.weather.cache;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.Platform;
import rs.lib.LoadError;
import rs.lib.data.ValidatableData;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.j.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.u.Task;
import rs.lib.task.WorkerTask;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public class WeatherCache extends ValidatableData<Map<String, WeatherCacheEntity>> {
    private static final String LOG_TAG = "WeatherCache";
    /**
     * Used only by purge: an entry whose JSON was last downloaded more than 86,400,000 ms (24 h)
     * ago is dropped, or 259,200,000 ms (72 h) for forecast requests.
     */
    private static long CURRENT_WEATHER_EXPIRATION_MS = 86400000; //day
    private static long FORECAST_WEATHER_EXPIRATION_MS = 259200000; //3 day
    /**
     * Set when save() is called while a task is still running; onSaveTaskFinish clears it and
     * starts the deferred save.
     */
    private boolean myIsSavePending;
    /**
     * Non-null from the start of a save until its finish event, which stops two save tasks from
     * running at once.
     */
    private Task myRunningSaveTask;
    /**
     * When null, purge logs a warning and removes nothing.
     */
    public UsedLocationIdsProvider usedLocationIdsProvider;

    /**
     * Runs when a SaveTask finishes. It releases the task and, if a save was requested meanwhile,
     * starts a new task with the entities flagged since the last snapshot; unlike save(), this
     * restart does not purge first.
     */
    private EventListener onSaveTaskFinish = new EventListener() {
        @MainThread
        @Override
        public void onEvent(EventBase e) {
            log("onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            // Detaches this listener from the finished task before the field is cleared.
            myRunningSaveTask.onFinishSignal.remove(this);
            myRunningSaveTask = null;
            if (myIsSavePending) {
                myIsSavePending = false;
                log("restarting save task ...");
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.onFinishSignal.add(this);

                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError err) {
                    // An OutOfMemoryError on start is reported to the analytics tracker as a debug
                    // event instead of propagating.
                    Platform.get().tracker.send(new HitBuilders.EventBuilder().setCategory("debug")
                            .setAction("WeatherCache, myRunningSaveTask.start(), OutOfMemory").build());
                }
            }
        }
    };

    public EventDispatcher onWeatherChange = new EventDispatcher();
    private String path = null;

    /**
     * The ConcurrentHashMap's weakly consistent iterator lets purge remove entries while walking
     * the key set without a ConcurrentModificationException.
     */
    public WeatherCache() {
        super(new ConcurrentHashMap<String, WeatherCacheEntity>());
    }

    @Override
    @MainThread
    protected void doValidate() {
        log("doValidate");
        super.doValidate();
        // Saving happens on each validation, after the base class has done its part.
        save();
    }

    @MainThread
    private void save() {
        log("save");
        // The save state and the update flags are read and written without locks, so they are
        // confined to the main thread.
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

        // The running task keeps its own snapshot; the new request is only recorded, and
        // onSaveTaskFinish starts the next save.
        if (myRunningSaveTask != null) {
            log("save: Attemt to save while saving");
            myIsSavePending = true;
            return;
        }
        // Purging first removes expired entries from the map, so they are left out of the snapshot
        // taken next.
        purge();
        myRunningSaveTask = new SaveTask(getEntitiesForSaving());
        myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
        try {
            myRunningSaveTask.start();
        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Collects copies of the entities flagged as updated and clears each flag, so each change is
     * written once. An entity changed after this call is flagged again and goes into the next
     * save. When nothing changed, the list is empty and the save task still runs.
     */
    private List<WeatherCacheEntity> getEntitiesForSaving() {
        Map<String, WeatherCacheEntity> all = getData();
        List<WeatherCacheEntity> result = new ArrayList<>(all.size());
        for (String key : all.keySet()) {
            WeatherCacheEntity entity = all.get(key);
            if (entity.isUpdated()) {
                // A clone is queued so the worker writes a copy with its own JSON while the main
                // thread keeps changing the live entity.
                result.add((WeatherCacheEntity) entity.clone());
                entity.setUpdated(false);
            }
        }
        log("getUpdatedEntities: total=%d, updated=%d", all.size(), result.size());
        return result;
    }

    /**
     * Applies a finished load on the main thread. A failed load keeps the entity's previous JSON
     * and records the error. A successful load stores the "weather" node, clears the error and
     * stamps the success time. Both paths then stamp the download time, flag the entity,
     * invalidate and dispatch one change event.
     */
    public void update(WeatherLoadTask task) {
        log("update: %s", task);
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        WeatherCacheEntity entity;
        Date now = TimeUtils.now();

        WeatherRequest request = task.getRequest();
        String locationId = request.locationId;
        String requestId = request.requestId;
        String providerId = request.providerId;

        JSONObject response = task.getJson();
        // Server provider and station info are refreshed before the error check, so this runs for
        // failed loads as well.
        updateServerLocationInfo(request, response);

        if ("current".equals(requestId)) {
            updateLocalGmtCorrection(response);
        }

        LoadError errorEvent = task.getError();
        if (errorEvent != null ) {
            // With create true, a failed first load still leaves an entity, without JSON, that
            // carries the error.
            entity = getEntity(locationId, requestId, providerId, true);
            entity.setError(errorEvent);
        } else {
            if (response == null) {
                throw new RuntimeException("response is null");
            }
            JSONObject weatherNode = JsonUtil.getJson(response, "weather");
            if (weatherNode == null) {
                // Debug builds fail fast. Other builds log and return, so the entity gets no
                // download time, flag or change event.
                if (Log.DEBUG) throw new RuntimeException("weather is null, response...\n" + response.toString() + ", url=" + task.getUrl());
                Log.severe("weather is null, response...\n" + response.toString());
                return;
            }
            // Debug-only check of forecast intervals. Every cloud value must be one of five known
            // names and every precipitation intensity one of four, or the method throws with the
            // request URL. The loop stops at the first interval that can't be read.
            if (Log.DEBUG && "forecast".equals(requestId)) {
                JSONArray intervals = JsonUtil.getArray(JsonUtil.getJson(weatherNode, "intervals", false), "interval", false);
                if (intervals != null) {
                    int n = intervals.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject node;
                        try {
                            node = (JSONObject)intervals.get(i);
                        } catch (JSONException e) {
                            Log.exception(e);
                            break;
                        }
                        JSONObject sky = JsonUtil.getJson(node, "sky/clouds", false);
                        String value = JsonUtil.getAttribute(sky, "value");
                        if (value != null && !ObjectUtils.equal(value, "clear") && !ObjectUtils.equal(value, "fair") &&
                                !ObjectUtils.equal(value, "partlyCloudy") && !ObjectUtils.equal(value, "mostlyCloudy") &&
                                !ObjectUtils.equal(value, "overcast")) {
                            throw new RuntimeException("unexpected cloud value, value=\"" + value + "\"\nurl=" + task.getUrl());
                        }
                        sky = JsonUtil.getJson(node, "sky/precipitation", false);
                        if (sky != null) {
                            String intensity = JsonUtil.getAttribute(sky, "intensity");
                            if (intensity != null && (!ObjectUtils.equal(intensity, "unknown") && !ObjectUtils.equal(intensity, "heavy") &&
                                    !ObjectUtils.equal(intensity, "regular") && !ObjectUtils.equal(intensity, "light"))) {
                                throw new RuntimeException("unexpected intensity value, value=\"" + intensity + "\"\nurl=" + task.getUrl());
                            }
                        }
                    }
                }
            }
            // Both flags are false so that one invalidate and one event at the end cover the whole
            // update, after all fields are set.
            entity = put(locationId, requestId, providerId, weatherNode, false, false);
            // errorEvent is null on this path, so this clears an error left by an earlier failed
            // load.
            entity.setError(errorEvent);
            // Only successful loads set this time; isExpired and purge measure age from it, while
            // downloadTime below records every attempt.
            entity.setSuccessfulDownloadTime(now);

            // Without "httpHeaders" the expire age stays as it was.
            JSONObject httpHeaders = JsonUtil.getJson(response, "httpHeaders");
            if (httpHeaders == null) {
                Log.warning("WeatherCache.this.fillResponse(), httpHeaders missing");
            } else {
                entity.setExpireAgeSec(httpHeaders);
            }
        }

        entity.setDownloadTime(now);

        String stationId = request.stationId;
        // The station is overwritten only when the request named one; otherwise the stored value
        // stays.
        if (stationId != null) {
            entity.setStationId(stationId);
        }

        // The flag makes getEntitiesForSaving include this entity in the save triggered by the
        // invalidation.
        entity.setUpdated(true);
        invalidate();

        WeatherChangeEvent event = new WeatherChangeEvent(locationId, requestId, providerId);
        onWeatherChange.dispatch(event);
    }

    @MainThread
    public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject response) {
        return put(locationId, requestId, providerId, response, true, true);
    }

    @MainThread
    public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject json, boolean invalidate, boolean notifyChange) {
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");

        locationId = LocationUtil.normalizeId(locationId);
        log("put: locationId=%s, requestId=%s, providerId=%s, invalidate=%b, notifyChange=%b", locationId, requestId, providerId, invalidate, notifyChange);
        String id = createCacheKey(LocationUtil.normalizeId(locationId), requestId, providerId);

        Map<String, WeatherCacheEntity> all = getData();
        WeatherCacheEntity entity = all.get(id);
        if (entity == null) {
            // The row needs a non-null provider, so a null provider is stored as "", while the key
            // keeps null. For example, ("abc", "current", null) gives key "abc_current" and an
            // entity with providerId "".
            entity = new WeatherCacheEntity(locationId, requestId, providerId == null ? "" : providerId);
        }
        // An existing entity is reused, so its times, error and station survive; only the JSON is
        // replaced.
        entity.setJson(json);
        all.put(id, entity);

        // With invalidate false, the entity is not flagged either, and the caller must flag it for
        // it to be saved, as update does.
        if (invalidate) {
            entity.setUpdated(true);
            log("put: invalidating ...");
            invalidate();
        }

        if (notifyChange) {
            log("put: notifying ...");
            WeatherChangeEvent event = new WeatherChangeEvent(locationId, requestId, providerId);
            onWeatherChange.dispatch(event);
        }

        return entity;
    }

    @MainThread
    public void putEntity(@NonNull WeatherCacheEntity entity, boolean notifyChange) {
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");

        // notifyChange only controls the invalidation; the change event below is dispatched either
        // way. The entity's updated flag is not set here, so it goes into a save only if it was
        // already flagged.
        log("putEntity: invalidate=%b, %s", notifyChange, entity);

        // getNormalizedProviderId maps "" back to null, so the key matches the one put and
        // getEntity build for a null provider.
        String key = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getNormalizedProviderId());
        getData().put(key, entity);

        if (notifyChange) {
            invalidate();
        }

        WeatherChangeEvent event = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getNormalizedProviderId());
        onWeatherChange.dispatch(event);
    }

    /**
     * Writes one snapshot on a worker thread. insertAll uses REPLACE, so each row is inserted or
     * overwritten by its primary key. An empty snapshot still calls insertAll, with an empty
     * array.
     */
    private class SaveTask extends WorkerTask {
        private final List<WeatherCacheEntity> myEntities;

        public SaveTask(List<WeatherCacheEntity> entities) {
            myEntities = entities;
        }

        @Override
        protected void doRun() {
            log("performSave");
            log("performSave: entities %d", myEntities.size());

            WeatherCacheEntity[] out = new WeatherCacheEntity[myEntities.size()];
            myEntities.toArray(out);
            WeatherDatabaseHolder.geti().insertAll(out);
        }
    }

    /**
     * Copies the provider id from "weather/provider" into the location's server info. For
     * "current", the provider and station are taken from the response only when the request did
     * not set them; for "forecast", the forecast provider is always set.
     */
    private void updateServerLocationInfo(WeatherRequest request, JSONObject response) {
        String locationId = request.locationId;
        String requestId = request.requestId;
        LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
        LocationInfo info = locationInfoCollection.get(locationId);
        if (info == null) {
            // An unknown location only skips this step; update goes on to cache the result.
            Log.severe("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
            return;
        }
        ServerLocationInfo serverInfo = info.getServerInfo();
        String providerId = JsonUtil.getAttribute(JsonUtil.getJson(response, "weather/provider"), "id");
        if (ObjectUtils.equal("current", requestId)) {
            if (request.providerId == null) {
                serverInfo.setCurrentProviderId(providerId);
            }
            if (request.stationId == null) {
                StationInfo stationInfo = StationInfo.fromJson(JsonUtil.getJson(response, "weather/station"));
                serverInfo.setStationInfo(stationInfo);
            }
        } else if (ObjectUtils.equal("forecast", requestId)) {
            serverInfo.setForecastProviderId(providerId);
        }
        // The location info is applied with a server delta only when serverInfo reports itself
        // invalid after these setters.
        if (serverInfo.isInvalid()) {
            serverInfo.apply();
            info.requestDelta().server = true;
            info.apply();
        }
    }

    /**
     * Builds {"id", "message"}, where the id is the LoadError's own id or else the exception's
     * class name. A JSONException from put is rethrown unchecked.
     */
    private JSONObject createErrorNode(Exception e) {
        String id;
        JSONObject result = new JSONObject();
        try {
            id = e.getClass().getName();
            result.put("id", (e instanceof LoadError) ? ((LoadError)e).getId() : id);
            result.put("message", e.getMessage());
        } catch (Exception e2) {
            throw new RuntimeException(e2);
        }
        return result;
    }

    /**
     * Dispatched with type "change". providerId is passed through as given and may be null.
     */
    public static class WeatherChangeEvent extends EventBase {
        public String locationId;
        public String requestId;
        public String providerId;

        public WeatherChangeEvent(String locationId, String requestId, String providerId) {
            super("change");
            this.locationId = locationId;
            this.requestId = requestId;
            this.providerId = providerId;
        }
    }

    public boolean isExpired(String locationId, String requestId, String providerId) {
        WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, false);
        // A missing entry counts as expired, and none is created for the check.
        return entity == null ? true : entity.isExpired();
    }

    public JSONObject getNode(String locationId, String requestId, String providerId, boolean create) {
        WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, create);
        // A newly created entity has no JSON yet, so with create true the result is still null on
        // the first call.
        return entity == null ? null : entity.getJson();
    }

    public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");

        locationId = LocationUtil.normalizeId(locationId);
        String key = createCacheKey(locationId, requestId, providerId);

        Map<String, WeatherCacheEntity> all = getData();
        WeatherCacheEntity entity = all.get(key);
        // A created entity is neither flagged nor followed by an invalidate, so it reaches the
        // database only when a later change flags it.
        if (entity == null && create) {
            entity = new WeatherCacheEntity(locationId, requestId, providerId == null ? "" : providerId);
            all.put(key, entity);
        }
        return entity;
    }

    @NonNull
    private String createCacheKey(String locationId, String requestId, String providerId) {
        String key = locationId + "_" + requestId;
        if (providerId != null) key += "_" + providerId;
        return key;
    }

    /**
     * Drops entries that hold JSON whose last success is missing or older than the limit for their
     * request type. The dropped entities are then deleted from the database on a separate worker
     * task.
     */
    private void purge() {
        log("purge");
        Date now = TimeUtils.now();
        if (usedLocationIdsProvider == null) {
            Log.warning("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
            return;
        }
        Set<String> usedLocationIds = usedLocationIdsProvider.provideUsedLocationIds();
        Map<String, WeatherCacheEntity> all = getData();
        final List<WeatherCacheEntity> toRemove = new ArrayList<>();
        Iterator<String> iterator = all.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            WeatherCacheEntity entity = all.get(key);
            String locationId = entity.getLocationId();
            LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
            String logLabel = locationId;
            if (locationInfo != null) {
                logLabel = locationInfo.getName();
            }

            // Entries without JSON, such as those holding only an error, are never purged by age.
            if(entity.getJson() == null) {
                continue;
            }

            // if weather expired, remove
            String requestId = entity.getRequestId();
            long expiration;
            boolean hasItem;
            expiration = CURRENT_WEATHER_EXPIRATION_MS;
            // An indexOf of 0 means the id starts with "forecast". Such entries get 72 h, so one
            // downloaded 50 h ago (180,000,000 ms) is kept, while a current entry downloaded 25 h
            // ago (90,000,000 ms) exceeds 86,400,000 and is removed.
            if(requestId.indexOf("forecast") == 0) {
                expiration = FORECAST_WEATHER_EXPIRATION_MS;
            }

            Date successfullDownloadTime = entity.getSuccessfulDownloadTime();
            if (successfullDownloadTime == null) {
                log("purge: successfullDownloadTime null so removing " + entity);
                iterator.remove();
                all.remove(key);
                // Removing an entry from the map alone leaves its row on disk, so each removed
                // entity is collected for the database delete.
                toRemove.add(entity);
                continue;
            }

            long age = now.getTime() - successfullDownloadTime.getTime();
            boolean expired = age > expiration;
            if (expired) {
                log("purge: Weather request removed because it is expired " + entity);
                iterator.remove();
                all.remove(key);
                toRemove.add(entity);
                continue;
            }
            log("purge: request=" + entity.getRequestId() + ", expired=" + expired + ", age.hours=" + (long)(age / (60 * 60 * 1000.0f)));
            hasItem = usedLocationIds.contains(locationId);
            if (hasItem) continue;
        }
        if (!toRemove.isEmpty()) {
            // toRemove is final so the anonymous worker can capture it; the delete runs apart from
            // any SaveTask.
            new WorkerTask() {
                @Override
                protected void doRun() {
                    log("performDelete: records to remove %d", toRemove.size());
                    WeatherCacheEntity[] out = new WeatherCacheEntity[toRemove.size()];
                    toRemove.toArray(out);
                    WeatherDatabaseHolder.geti().deleteAll(out);
                }
            }.start();
        }
    }

    @UiThread
    private void updateLocalGmtCorrection(JSONObject response) {
        if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

        if (response != null) {
            String s = JsonUtil.getAttribute(response, "serverTime");
            Date serverGmtDate = TimeUtils.parse(s);
            if (serverGmtDate != null) {
                // shift local time to GMT
                Date now = new Date();
                long ms = now.getTime();
                // getTimezoneOffset is UTC minus local time in minutes, for example -120 at UTC+2.
                // Adding it shifts the instant so that its local fields read as GMT wall-clock
                // time, matching how the server time is parsed.
                long offset = now.getTimezoneOffset() * 60 * 1000;
                now.setTime(ms + offset);

                long serverGmt = TimeUtils.toMinutes(serverGmtDate);
                long localGmt = TimeUtils.toMinutes(now);
                int deltaMin = (int)(serverGmt - localGmt);
                // Rounds to the nearest half hour: 44 min gives 1.47, which rounds to 1 and
                // becomes 30; 14 min gives 0; -50 min gives -1.67, which rounds to -2 and becomes
                // -60.
                int deltaMinRounded = Math.round(deltaMin / 30.0f) * 30;
                int countedGmtCorrectionMin = deltaMinRounded;
                int gmtCorrectionMin = TimeUtils.getGmtCorrectionMin();
                if (gmtCorrectionMin != countedGmtCorrectionMin) {
                    Log.warning("Significant GMT difference between this computer and Nimbus server.\n" +
                            "delta: " + deltaMinRounded + " min, gmt correction: " + countedGmtCorrectionMin + " min\n" +
                            "serverGmt=" + serverGmtDate + "\n" +
                            "localGmt=" + now);

                    TimeUtils.setGmtCorrectionMin(countedGmtCorrectionMin);
                }
            }
        }
    }

    // logging is disabled
    private void log(String message, Object...args) {
    }

    /**
     * Supplies the set of location ids that purge reads on each run.
     */
    public static abstract class UsedLocationIdsProvider {
        public abstract Set<String> provideUsedLocationIds();
    }
}
