/*
 * Keeps one location's weather request current by scheduling WeatherTask runs on the main thread.
 * run(true) wires a DelayTimer, screen-on and connectivity broadcasts, and InternetAccessLock
 * changes to validate, which decides whether to wait, join an existing task, or send a new
 * request. The next request time comes from the cached entity: its download time plus an update
 * delay derived from its expire age, or, after an error, plus a retry interval chosen by error
 * kind and retry count. onWeatherTaskFinish updates the retry state and calls validate again,
 * which closes the loop; run(false) and dispose undo the wiring.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import java.util.Date;

import rs.lib.Log;
import rs.lib.LoadError;
import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.p.InternetAccessLock;
import rs.lib.u.TaskEvent;
import rs.lib.util.DelayTimer;
import rs.lib.util.ObjectUtils;
import rs.lib.time.TimeUtils;
import rs.lib.w.ThreadController;
import rs.lib.w.ThreadControllers;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

/**
 * Updates weather for given location and provider
 *
 */
public class WeatherUpdater {

	public String name; 
	public boolean background = false;

	/**
	 * Retry delays in seconds used after host-lookup failures; validate indexes this with the
	 * retry count minus one and clamps to the last entry, so repeated failures settle at five
	 * minutes.
	 */
	private static int[] LAN_RETRY_INTERVALS = new int[]{1, 1, 5, 10, 20, 60, 5 * 60};
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5, 10, 60, 5 * 60, 15 * 60, 30 * 60};
	public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[]{300, 600, 900, 1800};
	public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[]{600, 1200, 2400};
	/**
	 * Error kinds from findErrorSource: NO is success, LAN is an UnknownHostException,
	 * NO_CONNECTION is the task's noConnection error, and UNKNOWN is anything else.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	private String debugSevereLog = "";
	
	private boolean myIsRunning = false;
	private Location myLocation;
	private WeatherRequest myRequest;
	private WeatherTask myWeatherTask;
	private DelayTimer myTimer;
	/**
	 * The error kind the current myRetryCount belongs to; a different kind restarts the count.
	 */
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	/**
	 * Forced to true whenever connection detection is turned off.
	 */
	private boolean myIsConnected = false;
	private boolean myIsConnectionDetectionSupported = true;
	private ThreadController myThreadController;
	private boolean myIgnoreTransientLocations = false;
	
	public WeatherUpdater (Location location) {
		myThreadController = ThreadControllers.get();
		if(myThreadController == null) throw new RuntimeException("threadController is null");
		debugInitTime = System.currentTimeMillis();
		myLocation = location;
	}
	
	@MainThread
	public void dispose(){
		// Unhooks the timer, receiver and lock listener before the location reference is dropped.
		run(false);
		if (myIgnoreTransientLocations) myLocation.onChange.remove(onLocationChange);
		myLocation = null;
		myThreadController = null;
		if (Log.DEBUG) Log.print("WeatherUpdater.dispose(), name=" + name);
		if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
	}
	
	private EventListener tick = new EventListener(){
		public void onEvent(EventBase e) {
			if (Log.DEBUG) Log.print("WeatherUpdater.tick(), name=" + name);
			validate();
		}
	};
	
	private EventListener onWeatherTaskFinish = new EventListener(){

		public void onEvent(EventBase event) {
			WeatherTask task = (WeatherTask)((TaskEvent)event).getTask();
			if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("not in main thread, task.name=" + task.getName());
			task.onFinishSignal.remove(this);
			myWeatherTask = null;
			// A cancelled task, for example after a timeout, leaves the retry state unchanged and
			// reschedules at once.
			if (task.isCancelled()) {
				validate();
				return;
			}
			
			LoadError error = task.getError();
			String errorId = null;
			if (error != null){
				errorId = error.getId();
				Log.print("errorId=" + errorId);
			}
			int errorSource = findErrorSource(errorId);
			// Success resets the count, and so does noConnection while connectivity broadcasts are
			// trusted. A noConnection result skips validate below, so the next attempt waits for a
			// connectivity change, a screen-on or a lock change.
			if (errorSource == ERROR_SOURCE_NO || (errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported)){
				myRetryCount = 0;
			}
			else {
				// Example: two UNKNOWN failures leave the count at 2; a LAN failure after them
				// resets it and leaves it at 1.
				if (myLastErrorSource != errorSource) myRetryCount = 0;
				myRetryCount++;
			}
			myLastErrorSource = errorSource;
			if (errorSource != ERROR_SOURCE_NO_CONNECTION) validate();
		}
	};
	
	
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)){
				if (Log.DEBUG) Log.print("WeatherUpdater, onScreenOn()");
				validate();
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				onConnectivityAction(context);
			}
		};
	};
	
	private EventListener onInternetAccessLockChange = new EventListener(){

		public void onEvent(EventBase e) {
			validate();
		}
		
	};
	
	private EventListener onLocationChange = new EventListener(){

		public void onEvent(EventBase e) {
			LocationDelta delta = (LocationDelta)((EventWithData)e).data;
			if (!delta.transientLocation) return;
			// validate throws off the main thread, so it is queued there instead of being called
			// directly.
			Platform.get().mainThreadController.invokeLater(new Runnable(){
				public void run() {
					validate();
				}});
		}};
	
	/**
	 * true starts updating and false stops it; a call with the current state does nothing. The
	 * first call can only be run(true), because myIsRunning starts false, so myTimer exists by the
	 * time the stop branch runs.
	 */
	public void run (boolean b) {
		if (Log.DEBUG) Log.print("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);
		Context context = Platform.get().getContext();

		if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
		
		if (myIsRunning == b) return;
		myIsRunning = b;
		if (!myIsRunning) {
			myTimer.stop();
			myTimer.tickSignal.remove(tick);
			context.unregisterReceiver(myBroadcastReceiver);
			InternetAccessLock.changeSignal.remove(onInternetAccessLockChange);
			return;
		}
		if (myTimer == null) {
			myTimer = new DelayTimer(1000);
			myTimer.name = "WeatherUpdater/" + name;
		}
		myTimer.tickSignal.add(tick);

		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(myBroadcastReceiver, intentFilter);
		
		myIsConnected = Platform.get().hasNetworkConnection();
		if (!myIsConnectionDetectionSupported) myIsConnected = true;

		InternetAccessLock.changeSignal.add(onInternetAccessLockChange);
		
		validate();
	}
	
	/**
	 * The guards run in this order: not running, transient location being ignored, internet
	 * locked, no request yet. Each makes validate return without scheduling anything.
	 */
	private void validate(){
		if (Thread.currentThread() != Platform.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
		if (Log.DEBUG)
			Log.print("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherTask=" + myWeatherTask);
		if (!myIsRunning) {
			if (Log.DEBUG) Log.print("skip a");
			return;
		}

		if (myIgnoreTransientLocations && myLocation.isTransient()) {
			Log.print("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
			return;
		}

		if (InternetAccessLock.isLocked()){
			return;
		}
		
		if (myRequest == null){
			if (Log.DEBUG) Log.print("skip c");
			return;
		}
		
		// The timer is stopped before any decision, and every path below that waits starts it
		// again.
		myTimer.stop();
		
		if (myWeatherTask != null){
			if (Log.DEBUG) Log.print("skip d");
			return;
		}
		String locationId = myRequest.locationId;
		String requestId = myRequest.requestId;
		String providerId = myRequest.providerId;
		
		// This lookup matches only location and request, unlike WeatherTask's own lookup, which
		// also matches the provider.
		WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, requestId);
		if (task != null){
			task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if (Log.DEBUG) Log.print("skip e");
			return;
		}
		
		Date nextUpdateTime = null;
		WeatherCacheEntity node = WeatherManager.geti().getCache().getEntity(locationId, requestId, providerId, false);
		if (node != null){
			Date downloadTime = node.getDownloadTime();
			if (downloadTime != null){
				long expireAgeSec = node.getExpireAgeSec();
				String nodeProviderId = node.getNormalizedProviderId();
				String nodeStationId = node.getStationId();
				long t;
				// A cached entity from another provider or station is treated as missing, so a new
				// request goes out at once.
				if (!ObjectUtils.equal(nodeProviderId, myRequest.providerId) || !ObjectUtils.equal(nodeStationId, myRequest.stationId)){
					sendRequest();
					return;
				}
				
				downloadTime = node.getDownloadTime();
				if (downloadTime == null){
					downloadTime = TimeUtils.now();
					Log.warning("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
					log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
				}
				
				LoadError error = node.getError();
				if (error != null){
					Log.print("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);
					int errorSource = findErrorSource(error.getId());
					if (myLastErrorSource != errorSource){
						myRetryCount = 0;
						myLastErrorSource = errorSource;
					}
					
					// Example: with the default server table, a retry count of 0 or 1 gives 5 s, a
					// count of 3 gives index 2 and 60 s, and a count of 10 clamps to the last
					// entry, 1800 s.
					int[] retryIntervals = myServerRetryIntervals;
					if (errorSource == ERROR_SOURCE_LAN) retryIntervals = LAN_RETRY_INTERVALS;
					long intervalSec;
					if (myRetryCount == 0)
						intervalSec = retryIntervals[0];
					else {
						int intervalIndex = myRetryCount - 1;
						if (intervalIndex > retryIntervals.length - 1) intervalIndex = retryIntervals.length - 1;
						intervalSec = retryIntervals[intervalIndex];
					}

					
					
					Log.print("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name);
					nextUpdateTime = TimeUtils.cloneDate(downloadTime);
					t = intervalSec * 1000;
					nextUpdateTime.setTime(nextUpdateTime.getTime() + t);
				} else {
					// A successful entity is refreshed after a delay that WeatherCacheEntity
					// derives from its expire age, counted from the download time.
					long delaySec = WeatherCacheEntity.getUpdateDelaySec(expireAgeSec);
					
					nextUpdateTime = TimeUtils.cloneDate(downloadTime);
					t = delaySec * 1000;
					nextUpdateTime.setTime(nextUpdateTime.getTime() + t);
				}
			}
		}
		
		// With no entity, or an entity with no download time, the request goes out now.
		if (nextUpdateTime == null) {
			if (Log.DEBUG) Log.print("WeatherUpdater.validate(), nextUpdateTime is null");
			sendRequest();
			return;
		}
		
		Date now = TimeUtils.now();
		
		long delay = nextUpdateTime.getTime() - now.getTime();
		
		if (delay <= 0){
			sendRequest();
		}
		else {
			// The period is the number of milliseconds left until the due time; the tick listener
			// then calls validate again.
			myTimer.setPeriod(delay);
			myTimer.start();
		}
	}
	
	private void sendRequest(){
		if (Log.DEBUG) Log.print("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);

		debugRequestsCount++;

		myRequest.background = background;
		// This changes the shared request object itself, so every later task built from it goes to
		// the network even when the cache is still fresh.
		myRequest.ignoreLocalCache = true;
		WeatherTask task = new WeatherTask(myRequest);
		task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		myWeatherTask = task;
		task.onFinishSignal.add(onWeatherTaskFinish);
		try {
			task.start();
		}
		catch (OutOfMemoryError e1) {
			long lifeTime = System.currentTimeMillis() - debugInitTime;
			Number lifeTimeHours = lifeTime / (60.0 * 60.0 * 1000.0);
			throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + lifeTimeHours + " hours\ncaused by " + ObjectUtils.describe(e1));
		}
    }
	
	private int findErrorSource(String errorId){
		if (errorId == null) return ERROR_SOURCE_NO;
		if (ObjectUtils.equal(errorId, "java.net.UnknownHostException")) return ERROR_SOURCE_LAN;
		if (ObjectUtils.equal(errorId, "noConnection")) return ERROR_SOURCE_NO_CONNECTION;
		return ERROR_SOURCE_UNKNOWN;
	}
	
	private void log(String message){
	}
	
	/**
	 * Applied later on the main thread. The retry count resets only when the location, provider or
	 * station changes; a change of requestId alone keeps the count.
	 */
	public void setRequest(final WeatherRequest request){
		Platform.get().mainThreadController.invokeLater(new Runnable(){

			public void run() {
				if (myRequest == null ||
					!ObjectUtils.equal(myRequest.locationId, request.locationId) ||
					!ObjectUtils.equal(myRequest.providerId, request.providerId) ||
					!ObjectUtils.equal(myRequest.stationId, request.stationId)){
					myRetryCount = 0;
				}
				myRequest = request;
				validate();
			}});
	}
	
	/**
	 * Replaces only the server retry table; LAN failures always use LAN_RETRY_INTERVALS.
	 */
	public void setServerRetryIntervals(int[] intervals){
		myServerRetryIntervals = intervals;
	}
	
	private void onConnectivityAction(Context context){
		// Without connection detection, any connectivity broadcast counts as a chance to retry
		// from the first interval.
		if (!myIsConnectionDetectionSupported) {
			myRetryCount = 0;
			validate();
			return;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean connected = activeNetwork != null && activeNetwork.isConnected();
		// Only a real change of connected state acts, and regaining a connection restarts the
		// retry count.
		if (myIsConnected == connected) return;
		if (Log.DEBUG) Log.print("WeatherUpdater.onConnectivityAction(), connected=" + connected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
		myIsConnected = connected;
		if (connected) myRetryCount = 0;
		validate();
	}
	
	/**
	 * Changes the connected flag but does not call validate.
	 */
	public void setConnectionDetectionSupported(boolean value){
		if (myIsConnectionDetectionSupported == value) return;
		myIsConnectionDetectionSupported = value;
		if (value)
			myIsConnected = Platform.get().hasNetworkConnection();
		else 
			myIsConnected = true;

	}
	
	/**
	 * Adds or removes the location listener to match the flag, which is why dispose removes it
	 * only when the flag is set.
	 */
	public void setIgnoreTransientLocations(boolean value) {
		if (myIgnoreTransientLocations == value) return;
		myIgnoreTransientLocations = value;
		if (!value) myLocation.onChange.remove(onLocationChange);
		else myLocation.onChange.add(onLocationChange);

	}
}
