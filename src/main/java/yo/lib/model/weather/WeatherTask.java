/*
 * Fetches weather for one request on the main thread, reusing a matching task already in flight,
 * then a cache entity, and only then the network. doStart either attaches to a pending task that
 * WeatherManager finds and mirrors its progress and outcome, or registers itself with
 * WeatherManager and resolves a cache entity, reading it from the database on a worker task when
 * the in-memory cache has none. onCacheEntityReady then finishes at once for a fresh entity, fails
 * with noConnection when offline, or starts a WeatherLoadTask guarded by an optional timeout
 * timer. doFinish undoes whichever of these paths was taken.
 */
package yo.lib.model.weather;

import rs.lib.Log;
import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.LoadError;
import rs.lib.n.LoadTask;
import rs.lib.locale.Localization;
import rs.lib.task.WorkerTask;
import rs.lib.u.Task;
import rs.lib.u.TaskEvent;
import rs.lib.util.DelayTimer;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherTask extends Task{
	private WeatherRequest myRequest;
	/**
	 * True when this task only mirrors another task; doFinish uses it to choose between
	 * unregistering from WeatherManager and detaching from myPendingTask.
	 */
	private boolean myIsPendingTask;
	private WeatherTask myPendingTask;
	/**
	 * Written by loadEntity inside the worker task and read by onEntityTaskFinish, then cleared so
	 * the task keeps no entity after the handoff.
	 */
	private WeatherCacheEntity myCacheEntity;
	private WeatherLoadTask myLoadTask;
	private DelayTimer myTimeoutTimer;
	/**
	 * Zero by default, which leaves the timer unarmed; loadWeather reads it only when it first
	 * creates the timer, so setTimeoutMs must come before the network load starts.
	 */
	private long myTimeoutMs;
	public boolean manual = false;
	
	private EventListener onPendingLoadProgress = new EventListener(){

		public void onEvent(EventBase event) {
			TaskEvent e = (TaskEvent)event;
			progress(e.progress, e.max);
		}
	};
	/**
	 * Copies the pending task's outcome: a cancel becomes a cancel, an error is passed on
	 * unchanged, and anything else completes this task.
	 */
	private EventListener onPendingLoadFinish = new EventListener(){

		public void onEvent(EventBase event) {
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
			if (myPendingTask.isCancelled()){
				cancel();
			}
			else if (myPendingTask.getError() != null) {
				errorFinish(myPendingTask.getError());
			} else {
				done();
			}
		}};
	
	public WeatherTask(WeatherRequest r) {
		setThread(Platform.get().mainThreadController.getThread());
		myName = "WeatherTask, request=" + r.requestId;
		myLabel = Localization.get("Updating weather");
		myRequest = r;
	}
	
	/**
	 * The task is needed when the request bypasses the cache, when no in-memory entity exists, or
	 * when the entity has expired.
	 */
	protected boolean doNeed(){
		if (myRequest.ignoreLocalCache) return true;
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		if (entity == null) return true;
		return entity.isExpired();
	}
	
	protected void doStart(){
		log("doStart: %s", myRequest);
		myIsPendingTask = false;
		// The lookup keys on location, request and provider, so two tasks for the same key share
		// one load.
		WeatherTask pendingTask = WeatherManager.geti().findWeatherTask(myRequest.locationId, myRequest.requestId, myRequest.providerId);
		if (pendingTask != null){
			myIsPendingTask = true;
			myPendingTask = pendingTask;
			myPendingTask.onProgressSignal.add(onPendingLoadProgress);
			myPendingTask.onFinishSignal.add(onPendingLoadFinish);
		} else {
			// Only the task that does the work registers, so that later tasks with the same key
			// find it and attach.
			WeatherManager.geti().onWeatherTaskLaunch(this);
			
			WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
			if (entity != null){
				onCacheEntityReady(entity);
			}
			else {
				// The database read runs in the worker's doRun; its doFinish hands the result to
				// onEntityTaskFinish.
				Task task = new WorkerTask(){

					@Override
					protected void doRun(){
						loadEntity();
					}
					
					@Override
					protected void doFinish(TaskEvent event){
						onEntityTaskFinish();
					}
					
				};
				task.start();
			}
		}
	}
	
	private void loadEntity(){
		long t = System.currentTimeMillis();
		String requestId = myRequest.requestId;
		// Nulls become empty strings for the database lookup, while the fallback entity below
		// keeps a null requestId and turns only the provider into an empty string.
		if (requestId == null) requestId = "";
		String providerId = myRequest.providerId;
		if (providerId == null) providerId = "";
		myCacheEntity = WeatherDatabaseHolder.geti().getEntity(myRequest.locationId, requestId, providerId);
		log("loadEntity: node found %b finished in %d ms", myCacheEntity != null, System.currentTimeMillis() - t);
	}
	
	private void onEntityTaskFinish(){
		if (myCacheEntity == null){
			myCacheEntity = new WeatherCacheEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId == null ? "" : myRequest.providerId);
		}
		// The entity, found or new, goes into the in-memory cache so the next lookup skips the
		// database.
		WeatherManager.geti().getCache().putEntity(myCacheEntity, false);
		onCacheEntityReady(myCacheEntity);
		myCacheEntity = null;
	}
	
	private void onCacheEntityReady(WeatherCacheEntity localNode){
		// ignoreLocalCache forces a network load even when the entity is still fresh.
		if (localNode != null && !localNode.isExpired() && !myRequest.ignoreLocalCache){
			done();
		} else {
			if (!Platform.get().hasNetworkConnection()){
				errorFinish(new LoadError("noConnection", "No connection"));
			}
			else {
				loadWeather();
			}
		}
	}
	
	private void loadWeather(){
		log("loadWeather:");
		myLoadTask = new WeatherLoadTask(myRequest);
		myLoadTask.onProgressSignal.add(onWeatherLoadProgress);
		myLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		myLoadTask.start();

		if (myTimeoutTimer == null) {
			myTimeoutTimer = new DelayTimer(0, 1);
			myTimeoutTimer.setPeriod(myTimeoutMs);
		}
		// A period of zero means no timeout, so the task then waits as long as the load takes.
		if (myTimeoutTimer.getPeriod() != 0) {
			myTimeoutTimer.tickSignal.add(onTimeout);
			myTimeoutTimer.start();
		}
	}
	
	private EventListener onWeatherLoadProgress = new EventListener(){

		public void onEvent(EventBase event) {
			TaskEvent e = (TaskEvent)event;
			progress(e.progress, e.max);
		}
	};
	
	private EventListener onWeatherLoadFinish = new EventListener(){

		public void onEvent(EventBase event) {
			log("onEvent: finish");
			if (myLoadTask != null) {
				myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
				myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
			}
			// The cache is updated from the load task before the result is reported, on error as
			// well as on success.
			WeatherManager.geti().getCache().update(myLoadTask);
			LoadError error = myLoadTask.getError();
			if (error != null){
				errorFinish(error);
			} else {
				done();
			}
		}};
		
	protected void doFinish(TaskEvent event){
		log("doFinish");
		if (!myIsPendingTask) WeatherManager.geti().onWeatherTaskFinish(this);
		else {
			myPendingTask.onProgressSignal.remove(onPendingLoadProgress);
			myPendingTask.onFinishSignal.remove(onPendingLoadFinish);
		}
		// A load still running when this task ends, by a timeout or a cancel, is cancelled too.
		if (myLoadTask != null && myLoadTask.isRunning()) {
			myLoadTask.onProgressSignal.remove(onWeatherLoadProgress);
			myLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
			myLoadTask.cancel();
		}
		if (myTimeoutTimer != null) {
			myTimeoutTimer.tickSignal.remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
	}

	
	/**
	 * On timeout, cancel ends this task; doFinish then cancels the load that is still running.
	 */
	private EventListener onTimeout = new EventListener(){
		@Override
		public void onEvent(EventBase event){
			Log.print("WeatherTask.onTimeout()");
			if (isRunning()){
				cancel();
			}
		}
	};
	
	public WeatherRequest getRequest(){
		return myRequest;
	}
	
	public void setTimeoutMs(long value){
		myTimeoutMs = value;
	}
	
	public LoadTask getLoadTask(){
		return myLoadTask;
	}
	
	public String toString(){
		return "[WeatherTask] " + myRequest.toString() + ", uin=" + getUin();
	}
}
