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
import rs.lib.event.EventBase;
import rs.lib.event.EventListener;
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

/**
 * Clock widget: builds RemoteViews from the moment model and refreshes on moment, location and
 * screen-on events.
 */
public class ClockWidgetController extends WidgetController {

	private ClockFaceController clockController;
	private ForecastController forecastController;


	public ClockWidgetController(Context context, WidgetInfo info) {
		super(context, info);
	}

	@Override
	protected void onStart() {
		// This runs before the clock and forecast controllers exist, so updateRemoteViews skips
		// binding their views.
		refreshWidget();
		controller.getMomentModel().onChange.add(momentListener);
		Host.getInstance().getLocationManager().locationEvent.add(locationListener);

		clockController = new ClockFaceController(this);
		forecastController = new ForecastController(this);

		clockController.start();
		forecastController.start();

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		context.registerReceiver(screenReceiver, filter);
	}

	@Override
	protected void onStop() {
		// onStop must pair with onStart, because unregistering a receiver that was never
		// registered throws.
		context.unregisterReceiver(screenReceiver);
		controller.getMomentModel().onChange.remove(momentListener);
		Host.getInstance().getLocationManager().locationEvent.remove(locationListener);
		// Both controllers are created together, so one null check covers both.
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
		if (Log.debug)Log.log("ClockWidgetController.doUpdateRemoteViews(), id=" + getWidgetId());

		int layout = R.layout.clock_widget_layout;

		// size type 6 is the small clock widget
		if (controller.getWidgetSize().type == 6) {
			layout = R.layout.clock_small_widget_layout;
		}

		// Size options exist only from API 16. Values are in dp: a small widget of 300x58 or
		// larger uses the _58 layout, and any other one at least 145 high uses the _145 layout.
		if(Build.VERSION.SDK_INT >= 16) {
			Bundle options = getWidgetOptions();
			int min_width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int min_height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

			// decide the proper layout depending on the size of widget
			if (controller.getWidgetSize().type == 6) {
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

		setBackground(views, R.id.widget_background);

		// Null before onStart and after onStop; the clock and forecast views are then left
		// unbound.
		if (clockController != null) {
			clockController.bindViews(views);
			forecastController.bindViews(views);
		}

		String locationId = controller.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		// Returning here never calls updateAppWidget, so the widget keeps its previous views.
		if (info == null) {
			Log.warn("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return;
		}
		views.setTextViewText(R.id.location_name, info.getName());

		Weather weather = controller.getMomentModel().weather;
        views.setTextViewText(R.id.temperature, WeatherUtil.formatTemperature(weather, false));
		setWeatherIcon(views, R.id.weather_icon);

		views.setTextViewText(R.id.wind, WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather));
		views.setOnClickPendingIntent(R.id.root, createClickIntent());
		
		Intent intent;
		// ACTION_SHOW_ALARMS exists only from API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
		} else {
			intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		views.setOnClickPendingIntent(R.id.time, PendingIntent.getActivity(context, 0, intent, 0));
		Intent calendarIntent = new Intent(Intent.ACTION_VIEW);
        calendarIntent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.LaunchActivity"));
        // The date gets a click handler only when that calendar activity resolves.
        if (IntentUtil.isIntentAvailable(context, calendarIntent)) {
        	views.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, 0, calendarIntent, 0));
        }


		// config button
		int requestCode = ++this.requestCode;
		// The request code above grows on every update, so each rebuild gets a distinct
		// PendingIntent.
		Intent configIntent = createIntent(ClockWidgetConfigurationActivity.class);
		views.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		bindExtraViews(views);
		
		// buttons
		WidgetInfo objectInfo = Host.getInstance().getWidgetManager().getWidgetInfoCollection().getWidgetInfo(getWidgetId());
		// Without an info entry the layout's default visibility for the buttons stays.
		if (objectInfo != null) {
			views.setViewVisibility(R.id.buttons_container, objectInfo.visible ? View.VISIBLE : View.GONE);
		}

		// update the data
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(getWidgetId(), views);
	}
	
	@Override
    protected void onLoad(Bundle savedInstanceState) {
		super.onLoad(savedInstanceState);
		refreshWidget();
	}

	@Override
	protected void onUpdate() {
		refreshWidget();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (controller != null) {
			String locationId = intent.getExtras().getString("locationId");
			if (locationId != null) {
				boolean locationIsAvailable = isLocationAvailable(locationId);
				if (!locationIsAvailable) {
					refreshLocation();
				}
			}
		} 
	}

	private EventListener momentListener = new EventListener(){
		@Override
		public void onEvent(EventBase e) {
			if (Log.debug)Log.log("ClockWidgetController.onMomentModelChange()");
			// Change events while `updating` is set do not start another refresh.
			if (!updating) {
				refreshWidget();
			}
		}	
	};
	
	private EventListener locationListener = new EventListener(){
		@Override
		public void onEvent(EventBase e) {
			LocationChangedEvent event = (LocationChangedEvent) e;
			// An event matches on either the raw or the resolved location id.
			if (ObjectUtils.equal(controller.getLocation().getLocationId(), event.locationId) ||
					ObjectUtils.equal(controller.getLocation().getResolvedId(), event.locationId)) {
				MomentModel m = controller.getMomentModel();
				m.moment.update(event.data);
				m.invalidateAll();
				m.apply();
			}

			// The widget is refreshed for every location event, matching or not.
			refreshWidget();
		}	
	};

	private BroadcastReceiver screenReceiver =  new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				refreshWidget();
			}
		}
	};
}
