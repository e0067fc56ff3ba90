/*
 * Process-wide single instance that keeps a pool of running weather tasks and the chosen weather
 * providers. Tasks join the pool in onWeatherTaskLaunch and leave it in onWeatherTaskFinish;
 * findWeatherTask and isLoading search it. Provider ids are chosen from, in order, an explicit
 * request, the stored choice and a built-in default. Changing a stored choice dispatches
 * onProviderChange. Most methods synchronize on the instance, so the pool, the cache getter and
 * the provider fields share one lock.
 */
package yo.lib.model.weather;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.lib.Log;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventSource;
import rs.lib.o.LocaleManager;
import rs.lib.u.TaskLaunchEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventSource {
    /**
     * Provider id lists; the debug current list has one extra entry.
     */
    public static final String[] DEBUG_CURRENT_PROVIDERS = {"metar", "yrno", "foreca-nowcasting", "foreca", "wunderground", "owm"};
    public static final String[] CURRENT_PROVIDERS = { "metar", "yrno", "wunderground", "foreca", "owm" };
    public static final String[] DEBUG_FORECAST_PROVIDERS = { "yrno", "foreca", "owm"};
    public static final String[] FORECAST_PROVIDERS = { "yrno", "foreca", "owm"};
    public static final String CURRENT_PROVIDER_DEFAULT = "metar";
    public static final String FORECAST_PROVIDER_DEFAULT = "yrno";
    private static final String LOG_TAG = "WeatherManager";

    private static WeatherManager ourInstance;
    private static HashMap<String, String> ourProviderIdToName;

    /**
     * Lazy creation under the class lock, so concurrent first calls still get one instance.
     */
    public static synchronized WeatherManager geti() {
        if (ourInstance == null) ourInstance = new WeatherManager();
        return ourInstance;
    }

    public boolean desktopEdition = false;
    private List<WeatherTask> myTaskPool;
    private WeatherCache myCache;

    private String myCurrentProviderId = null;
    private String myForecastProviderId = null;
    private String myHistoryProviderId = "owm";
    private String myUsaForecastProviderId = "nws";
    public EventDispatcher onNewTask;
    public EventDispatcher onProviderChange;

    private WeatherManager() {
        // A second construction fails, so geti() is the only way to get an instance.
        if (ourInstance != null) throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        myTaskPool = new ArrayList<WeatherTask>();
        myCache = new WeatherCache();
        onNewTask = new EventDispatcher();
        onProviderChange = new EventDispatcher();
    }

    /**
     * The task is added to the pool before the event is sent, so listeners that call isLoading
     * already see it.
     */
    public synchronized void onWeatherTaskLaunch(WeatherTask t) {
        myTaskPool.add(t);
        TaskLaunchEvent e = new TaskLaunchEvent(t);
        onNewTask.dispatch(e);
    }

    public synchronized void onWeatherTaskFinish(WeatherTask t) {
        Log.info(LOG_TAG, "onWeatherTaskFinish(), task=%s, cancelled=%s", t, t.isCancelled());
        // A finish off the main thread is only logged; the task is still removed.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) Log.error("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
        int n = myTaskPool.indexOf(t);
        // A task that is not in the pool gives only a warning.
        if (n != -1) myTaskPool.remove(n);
        else Log.warning("WeatherManager.onWeatherTaskFinish(), index not found");
        if (!t.isCancelled() && t.getError() != null) {
            Log.warning("WeatherManager.onWeatherTaskFinish(), error...\n" + t.getError());
        }
    }

    public synchronized WeatherTask findWeatherTask(String locationId, String requestId) {
        return findWeatherTask(locationId, requestId, null);
    }

    /**
     * Matches on location and request id. A null providerId matches any provider. The first match
     * in launch order is returned. A pooled task with no request, or no location id, throws.
     */
    public synchronized WeatherTask findWeatherTask(String locationId, String requestId, String providerId) {
        Iterator<WeatherTask> i = myTaskPool.iterator();
        while (i.hasNext()) {
            WeatherTask t = i.next();
            WeatherRequest request = t.getRequest();
            if (request == null) throw new RuntimeException("request is null, task=" + t);
            if (request.locationId == null) throw new RuntimeException("request is null, task=" + t + ", request=" + request);
            if (request.locationId.equals(locationId) && request.requestId.equals(requestId)) {
                if (providerId == null || providerId.equals(request.providerId)) return t;
            }
        }
        return null;
    }

    public synchronized boolean isLoading(String locationId, String requestId) {
        return findWeatherTask(locationId, requestId) != null;
    }

    public synchronized WeatherCache getCache() {
        return myCache;
    }

    /**
     * Fallback chain, for example null, then a stored "owm", gives "owm"; with nothing stored it
     * gives "metar".
     */
    public String resolveCurrentProviderId(String req) {
        String p = req;
        if (p == null) p = myCurrentProviderId;
        if (p == null) p = CURRENT_PROVIDER_DEFAULT;
        return p;
    }

    public synchronized String resolveForecastProviderId(String locationId, String requestedProviderId) {
        String p = requestedProviderId;
        if (p == null) {
            LocationInfo location = LocationInfoCollection.geti().get(locationId);
            // For a location that is in the USA, the USA provider is used first. If that was set
            // to null, the stored forecast choice and then "yrno" are used.
            if (location != null && location.isUsa()) p = myUsaForecastProviderId;
            if (p == null) p = myForecastProviderId;
            if (p == null) p = FORECAST_PROVIDER_DEFAULT;
        }
        return p;
    }

    /**
     * The event is sent only when the value differs from the stored one, so setting the same id
     * again is silent; the same holds for the other setters.
     */
    public synchronized void setCurrentProviderId(String value) {
        if (!ObjectUtils.equal(myCurrentProviderId, value)) {
            myCurrentProviderId = value;
            WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
            onProviderChange.dispatch(e);
        }
    }

    public synchronized  String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public synchronized void setForecastProviderId(String value) {
        if (!ObjectUtils.equal(myForecastProviderId, value)) {
            myForecastProviderId = value;
            WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
            onProviderChange.dispatch(e);
        }
    }

    public synchronized String getForecastProviderId() {
        return myForecastProviderId;
    }

    public synchronized String getHistoryProviderId() {
        return myHistoryProviderId;
    }

    public synchronized void setUsaForecastProviderId(String value) {
        if (!ObjectUtils.equal(myUsaForecastProviderId, value)) {
            myUsaForecastProviderId = value;
            WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
            onProviderChange.dispatch(e);
        }
    }

    public synchronized String getUsaForecastProviderId() {
        return myUsaForecastProviderId;
    }

    public static String getCurrentProviderName(String providerId) {
        if (providerId == null) providerId = CURRENT_PROVIDER_DEFAULT;
        return getProviderName(providerId);
    }

    public static String getForecastProviderName(String providerId) {
        if (providerId == null) providerId = FORECAST_PROVIDER_DEFAULT;
        return getProviderName(providerId);
    }

    public static String getProviderName(String providerId) {
        String r;
        // The empty id stands for automatic choice and is shown as the translated "Auto".
        if ("".equals(providerId)) {
            r =  LocaleManager.translate("Auto");
        }
        else {
            if (ourProviderIdToName == null) {
                ourProviderIdToName = new HashMap<String, String>();
                ourProviderIdToName.put("metar", "METAR");
                ourProviderIdToName.put("yrno", "met.no");
                ourProviderIdToName.put("owm", "Open Weather Map");
                ourProviderIdToName.put("nws", "NWS");
                ourProviderIdToName.put("wunderground", "Weather Underground");
                ourProviderIdToName.put("foreca", "Foreca");
                ourProviderIdToName.put("foreca-nowcasting", "Nowcasting (Foreca)");
            }

            // Display names are built once. An unknown id gives null.
            r = ourProviderIdToName.get(providerId);
        }

        return r;
    }
}
