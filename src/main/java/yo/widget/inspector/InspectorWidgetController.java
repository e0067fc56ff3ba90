/*
 * Keeps a home-screen inspector widget up to date with detailed weather, sunrise, sunset and
 * buttons for one location. doStart calls invalidate once, then subscribes to moment model changes
 * and to day store location changes; both listeners end by calling invalidate. updateRemoteViews
 * reads the resolved location's info and the moment model's weather, fills a RemoteViews, lets the
 * details panel add its part, and pushes the result to AppWidgetManager. doDispose disposes the
 * panel and removes the listeners that doStart added, so the two calls must be paired.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Log;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangedEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.InspectorDetailsPanel;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class InspectorWidgetController extends WidgetController {
	private EventListener onChangeListener = new EventListener() {
		public void onEvent(EventBase e) {
			invalidate();
		}
	};
	/**
	 * A location change may name either the raw or the resolved id, so both are compared before
	 * the event's moment is copied into this widget's moment model.
	 */
	private EventListener locationEventListener = new EventListener() {

		@Override
		public void onEvent(EventBase event) {
			LocationChangedEvent e = (LocationChangedEvent)event;
			if (ObjectUtils.equal(widgetModel.getLocation().getLocationId(), e.locationId) || ObjectUtils.equal(widgetModel.getLocation().getResolvedId(), e.locationId)) {
				MomentModel momentModel = widgetModel.getMomentModel();
				momentModel.moment.assign(e.moment);
				momentModel.invalidateAll();
				momentModel.apply();
			}
			// Runs for every location change, including changes for other locations, so the widget
			// is redrawn either way.
			invalidate();
		}
		
	};
	/**
	 * Started in doStart, disposed in doDispose, and asked to fill its own part of the views on
	 * every updateRemoteViews.
	 */
	private InspectorDetailsPanel detailsPanel = new InspectorDetailsPanel(this);

	
	public InspectorWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void doStart() {
		invalidate();
		widgetModel.getMomentModel().onChange.add(this.onChangeListener);
		Host.getInstance().getDayStore().onLocationChange.add(this.locationEventListener);
		detailsPanel.start();
	}
	
	@Override
	protected void doDispose() {
		detailsPanel.dispose();
		// Once this is null, updateRemoteViews must not run again, because it calls
		// detailsPanel.update.
		detailsPanel = null;
		widgetModel.getMomentModel().onChange.remove(this.onChangeListener);
		Host.getInstance().getDayStore().onLocationChange.remove(this.locationEventListener);
	}
	
	@SuppressLint({ "NewApi", "InlinedApi" })
	@Override
	protected void updateRemoteViews()
	{
		// pick the layout by the widget's minimal height
		int layoutId = R.layout.inspector_widget_layout;
		int minHeight = 0;
		RemoteViews views = null;
		// Widget size options exist only from API 16. Older devices always get the default layout,
		// with line4 visibility as the XML sets it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			minHeight = this.getOptions().getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			// The thresholds are in dp. For example, 150 picks the 145 layout and shows line4, 140
			// keeps the default layout with line4 shown, and 120 or a missing option (0) keeps the
			// default with line4 gone.
			if (minHeight >= 145) layoutId = R.layout.inspector_widget_layout_145;
			views = new RemoteViews(context.getPackageName(), layoutId);
			views.setViewVisibility(R.id.line4, minHeight > 130 ? View.VISIBLE : View.GONE);
		}
		else views = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);
		
		updateBackground(views, R.id.widget_background);
		
		String locationId = widgetModel.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// Returning before updateAppWidget leaves the widget showing its previous content.
		if (info == null) {
			Log.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		MomentModel momentModel = widgetModel.getMomentModel();
		Weather w = momentModel.weather;
	
		views.setTextViewText(R.id.location_name, info.getName());
		views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(w, false));
		this.updateWeatherIcon(views, R.id.weather_icon);
		views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(w) + " " + WeatherUtil.formatWindDirection(w));
		views.setTextViewText(R.id.description, WeatherUtil.formatDescription(w));
		this.updatePressure(views, R.id.pressure);
		views.setTextViewText(R.id.feels_like, WeatherUtil.formatFeelsLike(w));
        views.setTextViewText(R.id.humidity, WeatherUtil.formatHumidity(w));
        views.setTextViewText(R.id.update_time, WeatherUtil.formatUpdateTime(w));
		views.setTextViewText(R.id.dew_point, WeatherUtil.formatDewPoint(w));
		views.setTextViewText(R.id.sunrise, MomentModelUtil.formatSunrise(momentModel));
        views.setTextViewText(R.id.sunset, MomentModelUtil.formatSunset(momentModel));
        views.setOnClickPendingIntent(R.id.root, this.createClickPendingIntent());
		
        this.detailsPanel.update(views);
        
		// adding buttons
        PendingIntent intent;
		// The shared counter gives each PendingIntent a distinct request code, so
		// FLAG_UPDATE_CURRENT does not overwrite one created for another view or widget.
		int requestCode = ++requestCodeCounter;
		Intent configIntent = createIntent(InspectorWidgetConfigurationActivity.class); 
		intent = PendingIntent.getActivity(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, intent);
		updateButtons(views);
		
		WidgetInfo widgetInfo = Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(this.getWidgetId());
		// If no stored settings exist for this widget id, the buttons container keeps the
		// visibility set by the layout.
		if (widgetInfo != null) views.setViewVisibility(R.id.buttons_container, widgetInfo.showButtons ? View.VISIBLE : View.GONE);

		// update 
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(this.getWidgetId(), views);
	}
	
	@Override
	public void onOptionsChanged(Bundle options) {
		super.onOptionsChanged(options);
		invalidate();
	}
	
	@Override
	public void refresh() {
		invalidate();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// The location check is skipped when there is no widget model yet.
		if (widgetModel == null) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		// Only a non-null locationId that acceptLocation rejects triggers reloadLocation. A
		// missing id leaves the location unchanged.
		if (locationId != null && !acceptLocation(locationId)) reloadLocation();
	}
}
