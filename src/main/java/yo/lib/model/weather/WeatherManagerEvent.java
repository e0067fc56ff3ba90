/*
 * Weather manager event of type "weatherReceived" or "providerChange" that names a location and a
 * request, either set directly or read from an attached task.
 */
package yo.lib.model.weather;

import rs.lib.j.EventBase;

public class WeatherManagerEvent extends EventBase {
	public static String WEATHER_RECEIVED = "weatherReceived";
	public static String PROVIDER_CHANGE = "providerChange";
	private String myLocationId;
	private String myRequestId;
	private WeatherTask myTask;
	
	public WeatherManagerEvent(String type) {
		super(type);
	}
	
	public void setLocationId(String value) {
		myLocationId = value;
	}
	
	public String getLocationId() {
		// When a task is attached, its request's ids are returned in place of the stored ones;
		// getRequestId works the same way.
		if (myTask != null) return myTask.getRequest().locationId;
		else return myLocationId;
	}
	
	public void setRequestId(String value) {
		myRequestId = value;
	}
	
	public String getRequestId() {
		if (myTask != null) return myTask.getRequest().requestId;
		else return myRequestId;
	}
	
	public void setTask(WeatherTask task) {
		myTask = task;
	}
}
