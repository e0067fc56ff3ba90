/*
 * Holds the current and forecast weather of one location and merges their change notices into one
 * batched "change" event on onChange. Both child objects report to listeners registered in the
 * constructor. A change flag is set on a shared delta from requestDelta(), and apply() dispatches
 * that delta and clears it. Load tasks that either child launches are collected into one
 * LoadTaskGroup, and onNewTask announces that group once, when it starts.
 */
package yo.lib.model.location.weather;

import android.support.annotation.UiThread;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.j.EventSource;
import rs.lib.j.EventWithData;
import rs.lib.u.Task;
import rs.lib.u.LoadTaskGroup;
import rs.lib.u.TaskLaunchEvent;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDelta;

public class LocationWeather extends EventSource{
	public Location location;
	public CurrentWeather current;
	public ForecastWeather forecast;
	public EventDispatcher onChange;
	public EventDispatcher onNewTask;
	/**
	 * The current and forecast launch listeners both pass their task to
	 * handleWeatherLoadTaskLaunch, so both kinds of load share one group.
	 */
	private EventListener onCurrentTaskLaunch = new EventListener() {
		@Override
		public void onEvent(EventBase e) {
			Task t = ((TaskLaunchEvent)e).getTask();
			handleWeatherLoadTaskLaunch(t);
		}
		
	};
	/**
	 * A child change is marked on the delta and sent at once through apply(), unlike the location
	 * handlers below.
	 */
	private EventListener onCurrentChange = new EventListener() {
		@Override
		public void onEvent(EventBase e) {
			requestDelta().current = true;
			apply();
		}
	};
    private EventListener onForecastTaskLaunch = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            Task t = ((TaskLaunchEvent)e).getTask();
            handleWeatherLoadTaskLaunch(t);
        }

    };
    private EventListener onForecastChange = new EventListener() {
    	@Override
        public void onEvent(EventBase e) {
    		requestDelta().forecast = true;
    		apply();
    	}
	};

	/**
	 * Listeners are removed before the children are disposed. After this, current and forecast are
	 * null, so no other method may be called.
	 */
	public void dispose() {
		current.onNewTask.remove(onCurrentTaskLaunch);
		current.onChange.remove(onCurrentChange);
		current.dispose();
		current = null;

        forecast.onNewTask.remove(onForecastTaskLaunch);
        forecast.onChange.remove(onForecastChange);
        forecast.dispose();
        forecast = null;

    }

	public LocationWeather(Location location) {
		this.location = location;
        current = new CurrentWeather(location);
        current.onNewTask.add(onCurrentTaskLaunch);
        current.onChange.add(onCurrentChange);

        forecast = new ForecastWeather(location);
        forecast.onNewTask.add(onForecastTaskLaunch);
        forecast.onChange.add(onForecastChange);

		onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();
	}
	
	private LoadTaskGroup myWeatherLoadTask = null;


	/**
	 * Both children are reset and "all" is flagged, but nothing is dispatched here; a later
	 * apply() call sends the delta.
	 */
	public void onLocationSwitch() {
		current.onLocationChange();
		forecast.onLocationChange();
		requestDelta().all = true;
	}
	
	public void onLocationInfoChange(LocationInfoDelta delta) {
		// A change that only touches the landscape leaves the weather as it is, so the children
		// are not reset.
		if (delta.landscape) return;

        current.onLocationChange();
		forecast.onLocationChange();
		requestDelta().all = true;
	}

	/**
	 * The first task creates the group. Later tasks join it while it runs, and onNewTask fires
	 * only when the group is started, not for each added task.
	 */
	private void handleWeatherLoadTaskLaunch(Task t) {
		if (myWeatherLoadTask == null) {
			myWeatherLoadTask = new LoadTaskGroup();
			myWeatherLoadTask.setLabel("Location Weather load");
			myWeatherLoadTask.setName(myWeatherLoadTask.getLabel());
			myWeatherLoadTask.onFinishSignal.add(onWeatherLoadFinish);
		}
		myWeatherLoadTask.add(t, true, null);
		if (!myWeatherLoadTask.isRunning()) {
			myWeatherLoadTask.start();
			// The finish listener sets the field to null, so if start() finishes the group at
			// once, nothing is announced.
			if (myWeatherLoadTask != null) {
				TaskLaunchEvent e = new TaskLaunchEvent(myWeatherLoadTask);
				onNewTask.dispatch(e);
			}
		}
	}
	
	/**
	 * Clearing the field lets the next launched task start a fresh group.
	 */
	private EventListener onWeatherLoadFinish = new EventListener() {
		
		@Override
		public void onEvent(EventBase e) {
			myWeatherLoadTask.onFinishSignal.remove(onWeatherLoadFinish);
			myWeatherLoadTask = null;
		}
	};

	
	@UiThread
	public void reload(boolean force) {
		current.reload(force);
		forecast.reload(force);
	}
	
	private LocationWeatherDelta myDelta = null;
	/**
	 * Repeated calls return the same delta, so flags from several sources add up until apply() is
	 * called.
	 */
	public LocationWeatherDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationWeatherDelta();
		return myDelta;
	}
	
	/**
	 * With no pending delta nothing is sent. The field is cleared before dispatch, so a listener
	 * that calls requestDelta() starts a new delta and does not change the one being delivered.
	 */
	public void apply() {
		if (myDelta == null) return;
		EventWithData e = new EventWithData("change", myDelta);
		myDelta = null;
		onChange.dispatch(e);
	}
	
	public LocationWeatherDelta getDelta() {
		return myDelta;
	}
	
	public Task getWeatherLoadTask() {
		return myWeatherLoadTask;
	}

}
