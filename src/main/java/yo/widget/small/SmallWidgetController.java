/*
 * Base for the compact widgets that show only a location name, temperature and weather icon.
 * doStart calls invalidate, then subscribes to moment model changes and day store location
 * changes, both of which just call invalidate. doDispose removes those listeners. Subclasses
 * implement updateRemoteViews by picking a layout and calling updateLayout, which reads the
 * location info and weather, fills the views and pushes them to AppWidgetManager.
 */
package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.Log;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public abstract class SmallWidgetController extends WidgetController {
	private EventListener onChangeListener = new EventListener() {
		public void onEvent(EventBase e) {
			invalidate();
		}
	};
	/**
	 * Unlike the inspector widget, a location change here only invalidates and never copies the
	 * event's moment into the widget's model.
	 */
	private EventListener onHostListener = new EventListener() {
		public void onEvent(EventBase e) {
			invalidate();
		}
	};
	
	public SmallWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void doStart() {
		this.invalidate();
		widgetModel.getMomentModel().onChange.add(this.onChangeListener);
		Host.getInstance().getDayStore().onLocationChange.add(this.onHostListener);
	}
	
	@Override
	protected void doDispose() {
		widgetModel.getMomentModel().onChange.remove(this.onChangeListener);
		Host.getInstance().getDayStore().onLocationChange.remove(this.onHostListener);
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// The location check is skipped when there is no widget model yet.
		if (widgetModel == null) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		// Only a non-null locationId that acceptLocation rejects causes reloadLocation.
		if (locationId != null && !acceptLocation(locationId)) reloadLocation();
	}

	@Override
	public void refresh() {
		this.invalidate();
	}

	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		invalidate();
	
	}
	
	protected void updateLayout(int layoutId, int backgroundId, int titleId, int temperatureId, int iconId) {
		String locationId = widgetModel.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// Returning here leaves the widget showing its last pushed content.
		if (info == null) {
			Log.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		
		Weather w = widgetModel.getMomentModel().weather;
		
		if (Log.DEBUG) Log.debug("WidgetController.updateRemoteViews(), location name=" + info.getName());
		
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
		
		updateBackground(views, backgroundId);
					
		// update views
		views.setTextViewText(titleId, info.getName());
		views.setTextViewText(temperatureId, WeatherUtil.formatTemperature(w, false));
		this.updateWeatherIcon(views, iconId);
		// The click intent is attached to the background view, so a tap anywhere on that view
		// fires it.
		views.setOnClickPendingIntent(backgroundId, this.createClickPendingIntent());
		
		// update 
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(this.getWidgetId(), views);

	}
}
