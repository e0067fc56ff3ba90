/*
 * Drives a home-screen clock widget. On start it creates the clock-face and forecast controllers
 * and subscribes to the moment model, the day store's location changes and screen-on broadcasts,
 * each of which calls invalidate to request a redraw. updateRemoteViews picks a size-dependent
 * layout, lets both sub-controllers bind, fills the location, weather and click intents, and
 * pushes the views through AppWidgetManager. doDispose removes everything doStart added.
 */
package yo.widget.clock;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Log;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.util.IntentUtil;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.LocationChangedEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.ClockFaceController;
import yo.widget.ForecastController;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;

public class ClockWidgetController extends WidgetController {

	/**
	 * Assigned in doStart and cleared in doDispose together with forecastController, so its
	 * nullness serves as the started flag for both.
	 */
	private ClockFaceController clockController;
	private ForecastController forecastController;


	public ClockWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void doStart() {
		invalidate();
		widgetModel.getMomentModel().onChange.add(momentListener);
		Host.getInstance().getDayStore().onLocationChange.add(locationListener);

		clockController = new ClockFaceController(this);
		forecastController = new ForecastController(this);

		clockController.start();
		forecastController.start();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenReceiver, filter);
	}

	@Override
	protected void doDispose() {
		// doDispose must pair with doStart, because unregistering a receiver that was never
		// registered throws.
		context.unregisterReceiver(screenReceiver);
		widgetModel.getMomentModel().onChange.remove(momentListener);
		Host.getInstance().getDayStore().onLocationChange.remove(locationListener);
		// Only clockController is checked because the two controllers are always set and cleared
		// together.
		if (clockController != null) {
			clockController.stop();
			clockController = null;
			forecastController.stop();
			forecastController = null;
		}
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void updateRemoteViews() {
		if (Log.DEBUG)Log.log("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());

		int layout = R.layout.clock_widget_layout;

		if (widgetModel.getInfo().type == WidgetInfo.TYPE_SMALL_CLOCK) {
			layout = R.layout.clock_small_widget_layout;
		}

		// Options only upgrade the base layout on Jelly Bean and later. A small clock at 320x60
		// gets the _58 layout, but at 250x60 it keeps the base one. A regular clock needs only min
		// height 145, so 200x150 gets the _145 layout.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Bundle options = getOptions();
			int min_width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int min_height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			// decide the proper layout depending on the size of widget
			if (widgetModel.getInfo().type == WidgetInfo.TYPE_SMALL_CLOCK) {
				if (min_height >= 58 && min_width >= 300) {
					layout = R.layout.clock_small_widget_layout_58;
				}
			} else {
				if (min_height >= 145) {
					layout = R.layout.clock_widget_layout_145;
				}
			}
		}

		// construct the remoteviews object
		RemoteViews views = new RemoteViews(context.getPackageName(), layout);

		updateBackground(views, R.id.widget_background);

		// Null before doStart and after doDispose; the clock and forecast views are then left
		// unbound.
		if (clockController != null) {
			clockController.bindViews(views);
			forecastController.bindViews(views);
		}

		// With no LocationInfo the method returns before updateAppWidget, so the widget keeps its
		// previous views for this pass.
		String locationId = widgetModel.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Log.warning("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		views.setTextViewText(R.id.location_name, info.getName());

		Weather weather = widgetModel.getMomentModel().weather;
        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
		updateWeatherIcon(views, R.id.weather_icon);

		views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
		views.setOnClickPendingIntent(R.id.root, createClickPendingIntent());
		
		// Tapping the time opens the alarm list on KitKat and later, and the set-alarm screen
		// before that. NEW_TASK is needed because the activity is not started from an activity.
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		} else {
			intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, intent, 0));
		Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
        calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
        // The date gets a calendar click only when IntentUtil reports that explicit component
        // available.
        if (IntentUtil.isIntentAvailable(context, calendarIntent)) {
        	views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, calendarIntent, 0));
        }


		// config button
		int requestCode = ++this.requestCodeCounter;
		// The incremented request code yields a PendingIntent distinct from those made with
		// earlier codes, and FLAG_UPDATE_CURRENT refreshes extras on a match.
		Intent configIntent = createIntent(ClockWidgetConfigurationActivity.class);
		views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		updateButtons(views);
		
		// buttons
		WidgetInfo widgetInfo = Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(getWidgetId());
		// With no settings entry for this id, the layout's own visibility stays.
		if (widgetInfo != null) {
			views.setViewVisibility(R.id.buttons_container, widgetInfo.showButtons ? View.VISIBLE : View.GONE);
		}

		// update the data
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), views);
	}
	
	@Override
    protected void onLoad(Bundle savedInstanceState) {
		super.onLoad(savedInstanceState);
		invalidate();
	}

	@Override
	protected void refresh() {
		invalidate();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		if (widgetModel != null) {
			String locationId = intent.getExtras().getString("locationId");
			if (locationId != null) {
				boolean locationIsAvailable = acceptLocation(locationId);
				if (!locationIsAvailable) {
					reloadLocation();
				}
			}
		} 
	}

	private EventListener momentListener = new EventListener(){
		@Override
		public void onEvent(EventBase e) {
			if (Log.DEBUG)Log.log("ClockWidgetController.onMomentModelChange()");
			// Changes raised while the base controller's updating flag is set do not trigger
			// another invalidate.
			if (!updating) {
				invalidate();
			}
		}	
	};
	
	private EventListener locationListener = new EventListener(){
		@Override
		public void onEvent(EventBase e) {
			LocationChangedEvent event = (LocationChangedEvent) e;
			// The event matches when its id equals the widget's configured or resolved id. The
			// moment model then takes the event's moment and is fully invalidated and reapplied.
			// The widget redraws either way.
			if (ObjectUtils.equal(widgetModel.getLocation().getLocationId(), event.locationId) ||
					ObjectUtils.equal(widgetModel.getLocation().getResolvedId(), event.locationId)) {
				MomentModel m = widgetModel.getMomentModel();
				m.moment.assign(event.moment);
				m.invalidateAll();
				m.apply();
			}

			invalidate();
		}	
	};

	private BroadcastReceiver screenReceiver =  new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only ACTION_SCREEN_ON is registered in doStart, so turning the screen on redraws the
			// widget.
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				invalidate();
			}
		}
	};
}
