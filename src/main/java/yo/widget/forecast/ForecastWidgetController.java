/*
 * Drives a home-screen forecast widget by sizing a WidgetLayout from the widget's option bundle,
 * turning it into RemoteViews and pushing them through AppWidgetManager. Taps on day cells and
 * buttons become PendingIntents that return as broadcasts to handleIntent, which moves the shared
 * moment and the per-widget selected day in the host DayStore. Redraws follow size or orientation
 * changes, moment-model changes and DayStore location changes. The listeners for the last two are
 * added in doStart and removed in doDispose. Raw sizes stay in widgetOptions and are normalized
 * again on each use, so the size correction never overwrites them.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.Log;
import rs.lib.Platform;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.DeviceUtils;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.LocationChangedEvent;
import yo.host.model.DayStore;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSettings;

public class ForecastWidgetController extends WidgetController implements Host.HostListener, WidgetLayout.ButtonClickListener {
	private final WidgetLayout layout;
	/**
	 * Raw dp sizes from the latest option bundle; it stays null when the constructor takes the
	 * branch for API level 15 and below.
	 */
	private WidgetOptions widgetOptions;

	public ForecastWidgetController (Context context, WidgetInfo info) {
		super(context, info);
		// Item targets get the widget id, location id and formatted date plus their own id. Cell
		// targets get the location id and an optional time.
		layout = new WidgetLayout(context, widgetModel.getLocation(), widgetModel.getMomentModel().moment, null, new WidgetLayout.PendingIntentFactory() {
			@Override
			public PendingIntent createPendingIntent(int ID, boolean isActivity, LocationInfo info, Date date)
			{
				Intent intent = createIntent(isActivity, ID);
				putDateExtras(intent, date);
				return getPendingIntent(intent, isActivity, getRequestCode());
			}
		}, new CellLayout.PendingIntentCreator() {
			@Override
			public PendingIntent createPendingIntent(int ID, boolean isActivity, LocationInfo info, Date date)
			{
				// Cell intents pass -1 as the item id, which handleIntent skips when it sets the
				// selected day.
				Intent intent = createIntent(isActivity, -1);
				putLocationExtras(intent, info, date);
				return getPendingIntent(intent, isActivity, ForecastWidgetController.this.getRequestCode());
			}
		});

		updateStyle();

		boolean isPortrait = context().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		final int width;
		final int height;
		boolean isWide;
		// API level 16 and up supply a widget option bundle with min and max sizes; older levels
		// fall back to fixed sizes below.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Bundle options = getOptions();
			widgetOptions = new WidgetOptions(options);
			int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			WidgetOptions normalizedOptions = checkProblemWidgetSize(widgetOptions);
			// Portrait takes the min width and landscape the max width. In portrait the height is
			// really the max height, because checkProblemWidgetSize copies maxHeight into
			// minHeight.
			width = LayoutUtils.convertDipToPixels(context(), isPortrait ? normalizedOptions.minWidth : normalizedOptions.maxWidth);
			height = LayoutUtils.convertDipToPixels(context(), isPortrait ? normalizedOptions.minHeight : normalizedOptions.maxHeight);
			Log.info("ForecastWidgetController() isPortrait=" + isPortrait);
			isWide = isWideEnough(height);
		}
		else {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager)Platform.get().getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			isWide = true;
			// These widths are set as pixels without the dip conversion the height gets.
			width = DeviceUtils.isLargeScreen(context()) ? 640 : 320;
			height = LayoutUtils.convertDipToPixels(context(), 110);
		}

		layout.setWidth(width);
		layout.setHeight(height);
		layout.setWide(isWide);
		// With no stored WidgetInfo the button cell settings are left as they are.
		WidgetInfo widgetInfo = Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(getWidgetId());
		if (widgetInfo != null) {
			if (widgetInfo.showButtons) {
				layout.setButtonsCellLayout(R.layout.forecast_buttons_cell_layout);
				layout.setButtonClickListener(this);
			}
			else {
				layout.setButtonsCellLayout(0);
				layout.setButtonClickListener(null);
			}
		}
		// Marks construction done; the flag lives in WidgetController.
		initialized = true;
	}

	private Context context()
	{
		return context;
	}

	/**
	 * Some devices report a min width that does not fit the screen; in portrait the width
	 * is then taken from the display width minus one forecast cell.
	 */
	private WidgetOptions checkProblemWidgetSize(WidgetOptions options)
	{
		log("ForecastWidgetController", "checkProblemWidgetSize: " + "%s", options);
		// The min width, converted to pixels, is judged common when it is above zero and no larger
		// than the shorter display side.
		DisplayMetrics m = context.getResources().getDisplayMetrics();
		int w = LayoutUtils.convertDipToPixels(context, options.minWidth);
		boolean isCommonScreen = w <= Math.min(m.widthPixels, m.heightPixels) && w > 0;
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Changes go into a copy so widgetOptions keeps the reported values for later calls.
		WidgetOptions result = options.copy();

		Host.getInstance().addListener(this);

		log("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=" + "%b, isPortrait=%b", !isCommonScreen, isPortrait);
		if (!isCommonScreen && isPortrait) {
			int min = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
			// Example: a 1080 px wide display with density 3 and a 120 px cell gives (1080 - 120)
			// / 3 = 320 dp.
			int customMinWidth = (int)((m.widthPixels - min) / m.density);
			result.minWidth = customMinWidth;
			log("ForecastWidgetController",
				"checkProblemWidgetSize.: display:w=" + "%d,h=%d,den=%f, customMinWidth=%d", m.widthPixels, m.heightPixels, m.density, customMinWidth);
		}
		Log.info("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + options.minWidth + ", maxWidth=" + options.maxWidth + ", minHeight=" + options.minHeight + ", maxHeight=" + options.maxHeight + ", display.width=" + m.widthPixels + ", display.height=" + m.heightPixels);
		if (isPortrait) {
			// Portrait layouts use the tallest reported height rather than the smallest.
			result.minHeight = options.maxHeight;
		}
		log("ForecastWidgetController", "checkProblemWidgetSize: using " + "%s", result);
		return result;
	}

	/**
	 * Android treats intents that differ only in extras as one PendingIntent. The request code
	 * keeps targets apart, and FLAG_UPDATE_CURRENT replaces the extras of a match.
	 */
	private PendingIntent getPendingIntent(Intent intent, boolean isActivity, int requestCode)
	{
		PendingIntent result;
		if (isActivity) {
			result = PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else {
			result = PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return result;
	}

	private Intent createIntent(boolean isActivity, int ID)
	{
		Intent intent;
		if (isActivity) {
			intent = new Intent(getContext(), MainActivity.class);
			intent.setAction("open");
			// NEW_TASK is needed to start an activity from a non-activity context such as a
			// widget; SINGLE_TOP reuses a MainActivity already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		else {
			// Broadcast targets come back to the provider as an update action and reach
			// handleIntent with the item id.
			intent = new Intent(getContext(), ForecastWidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("extra_item_id", ID);
		}
		return intent;
	}

	private void putDateExtras(Intent intent, Date date)
	{
		intent.putExtra("appWidgetId", widgetModel.getInfo().id);
		intent.putExtra("locationId", widgetModel.getLocation().getLocationId());
		// handleIntent parses this with TimeUtils.parseDate, and a date takes priority over any
		// "time" extra.
		intent.putExtra("date", TimeUtils.formatDate(date));
	}

	@Override
	public void onOptionsChanged(Bundle newOptions)
	{
		super.onOptionsChanged(newOptions);
		log("ForecastWidgetController", "onAppWidgetOptionsChanged");
		// Only the raw options are replaced here; updateViewParams normalizes them.
		widgetOptions = new WidgetOptions(newOptions);
		updateViewParams();
	}

	private void updateViewParams()
	{
		WidgetOptions normalizedOptions = checkProblemWidgetSize(widgetOptions);
		boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		int width = LayoutUtils.convertDipToPixels(context, isPortrait ? normalizedOptions.minWidth : normalizedOptions.maxWidth);
		// The previous size is read before the setters so a change can be detected.
		int prevWidth = layout.getWidth();
		int height = LayoutUtils.convertDipToPixels(context, isPortrait ? normalizedOptions.minHeight : normalizedOptions.maxHeight);
		int prevHeight = layout.getHeight();
		Log.info("ForecastWidgetController.updateViewParams() width=" + width + ", height=" + height + ", isPortrait=" + isPortrait);
		boolean isWide = isWideEnough(height);
		layout.setWide(isWide);
		layout.setWidth(width);
		layout.setHeight(height);
		// The wide flag is always updated, but RemoteViews are rebuilt only when width or height
		// changed.
		if (prevWidth != width || prevHeight != height) updateRemoteViews();
	}

	private boolean isWideEnough(int containerHeight)
	{
		// Example: at density 2 the threshold is 248 px, so a 220 px tall widget is not wide.
		boolean result = containerHeight >= LayoutUtils.convertDipToPixels(context, 124);
		return result;
	}

	protected void putLocationExtras(Intent intent, LocationInfo info, Date date)
	{
		intent.putExtra("locationId", info.getId());
		// Cell intents send "time". handleIntent checks "date" first, then "time".
		if (date != null) intent.putExtra("time", TimeUtils.formatTime(date));
		intent.putExtra("appWidgetId", widgetModel.getInfo().id);
	}

	@Override
	protected void doStart()
	{
		LocationWeather w = widgetModel.getLocation().weather;
		boolean isLollipopVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		// Release builds before Lollipop hand the forecast to a background auto-updater with long
		// retry intervals. Other builds reload once here, only when the forecast reports it needs
		// an update.
		if (!Log.DEBUG && !isLollipopVersion) {
			ForecastWeather f = w.forecast;
			WeatherUpdater wu = f.getAutoUpdater();
			wu.background = true;
			wu.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
			f.setAutoUpdate(true);
		}
		else {
			ForecastWeather f = widgetModel.getLocation().weather.forecast;
			if (f.needUpdate()) {
				f.reload(false);
			}
		}
		// Draws once before subscribing, so the widget shows data even if no change event follows.
		invalidate();
		widgetModel.getMomentModel().onChange.add(weatherListener);
		Host.getInstance().getDayStore().onLocationChange.add(locationListener);
	}

	@Override
	protected void doDispose() {
		// These are the same listener instances added in doStart, so removal matches.
		widgetModel.getMomentModel().onChange.remove(weatherListener);
		Host.getInstance().getDayStore().onLocationChange.remove(locationListener);
	}

	@Override
	public void onUpdateViews(RemoteViews view)
	{
		updateButtons(view);
		// Each call takes a new request code, so the configuration PendingIntent does not collide
		// with earlier ones.
		requestCodeCounter++;
		int requestCode = requestCodeCounter;
		Intent intent = createIntent(ForecastWidgetConfigurationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		view.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
	}

	@Override
	public void onOrientationChanged(boolean isPortrait)
	{
		log("ForecastWidgetController", "onOrientationChanged: " + "isPortrait=%b", isPortrait);
		// On API level 15 and below there is no option bundle, so the fixed size from the
		// constructor stays.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			updateViewParams();
			refresh();
		}
	}

	@Override
	protected void updateRemoteViews()
	{
		// A disposed controller pushes nothing more to the widget host.
		if (disposed) return;
		DayStore model = Host.getInstance().getDayStore();
		WidgetInfo info = widgetModel.getInfo();
		// The selected day is stored per widget id, so widgets sharing the DayStore keep their own
		// selection.
		int selectedDay = model.getSelectedDay(info.id);
		log("ForecastWidgetController", "doUpdateRemoteViews: " + "id=%d, selectedDay=%d", info.id, selectedDay);
		layout.setSelectedDay(selectedDay);
		WidgetInfo widgetInfo = Host.getInstance().getModel().getWidgetSettings().getWidgetInfo(getWidgetId());
		// Style and button settings are reapplied on every rebuild, so changes made after
		// construction show up.
		updateStyle();
		if (widgetInfo != null) {
			if (widgetInfo.showButtons) {
				layout.setButtonsCellLayout(R.layout.forecast_buttons_cell_layout);
				layout.setButtonClickListener(this);
			}
			else {
				layout.setButtonsCellLayout(0);
				layout.setButtonClickListener(null);
			}
		}
		RemoteViews views = layout.createRemoteViews();
		AppWidgetManager man = AppWidgetManager.getInstance(context);
		// Replaces the widget's whole view tree with the newly built RemoteViews.
		man.updateAppWidget(getWidgetId(), views);
	}

	private void updateStyle() {
		WidgetSettings info = Host.getInstance().getModel().getWidgetSettings();
		String styleId = info.getStyleId();
		// The config is rebuilt only when there is none or the style id changed, compared ignoring
		// case.
		if (layout.getConfig() == null ||  !layout.getConfig().styleId.equalsIgnoreCase(styleId)) {
			WidgetLayout.LayoutConfig style = new WidgetLayout.LayoutConfig();
			style.showBackground = true;
			style.textColor = 0xccffffff;
			// The OR forces full opacity whatever alpha DEFAULT_COLOR has.
			style.backgroundColor = 0xff000000 | WidgetLayout.DEFAULT_COLOR;
			style.secondaryTextColor = 0xccffffff;
			style.layoutId = R.layout.forecast_widget_layout;
			style.liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell;
			style.dayCellLayoutId = R.layout.forecast_widget_day_cell;
			style.timeCellLayoutId = R.layout.forecast_widget_time_cell;
			style.styleId = info.getStyleId();
			style.showTimeCells = true;
			layout.setConfig(style);
		}
	}

	@Override
	public void handleIntent(Intent intent)
	{
		log("ForecastWidgetController", "onReceive: " + "widgetId=%d, intent=%s", widgetModel.getInfo().id, intent);
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		// Intents without a location id, such as plain update broadcasts, are ignored.
		if (locationId == null) return;
		String dateString = extras.getString("date");
		Date date = TimeUtils.parseDate(dateString);
		String timeString = extras.getString("time");
		Date localDate = TimeUtils.parseTime(timeString);
		log("ForecastWidgetController", "onReceive: " + "dateText=" + dateString + ", timeText=" + timeString);
		log("ForecastWidgetController", "onReceive: " + "date=" + date + ", localTime=" + localDate);
		if (widgetModel == null) return;
		MomentModel momentModel = widgetModel.getMomentModel();
		Moment moment = momentModel.moment;
		final boolean dirty;
		if (date != null) {
			// A date counts as a change when it falls on another local day or the moment is not in
			// the "day" part. Example: the same date while the moment shows evening is still
			// dirty.
			dirty = TimeUtils.compareDays(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart());
			if (dirty) moment.setLocalDay(date);
		}
		else if (localDate != null) {
			dirty = moment.getLocalTimeMs() != localDate.getTime();
			if (dirty) moment.setLocalTime(localDate);
		}
		else {
			// With neither date nor time the moment goes back to live, and that counts as a change
			// only if it was not live already.
			dirty = !moment.isLive();
			if (dirty) moment.setLive();
		}
		DayStore selectedDayModel = Host.getInstance().getDayStore();
		if (intent.hasExtra("extra_item_id")) {
			int ID = intent.getIntExtra("extra_item_id", -1);
			// Cell intents carry -1 and so leave the selected day alone.
			if (ID != -1) {
				int widgetId = widgetModel.getInfo().id;
				selectedDayModel.setSelectedDay(widgetId, ID);
			}
		}
		String prevLocationId = selectedDayModel.getLocationId();
		String id = Host.getInstance().getModel().getLocationManager().resolveId(prevLocationId);
		// A location match on either the stored id or its resolved form, with an unchanged moment,
		// only updates the selection and skips reapplying the model.
		if (!dirty && (ObjectUtils.equal(prevLocationId, locationId) || ObjectUtils.equal(id, locationId))) {
			handleSelection(dateString, timeString);
			return;
		}
		// The DayStore takes the new location and moment first; applying the moment and then the
		// fully invalidated model makes listeners redraw.
		selectedDayModel.setLocation(locationId, moment);
		moment.apply();
		momentModel.invalidateAll();
		momentModel.apply();
	}

	@Override
	public void refresh()
	{
		// While paused, refresh requests are dropped rather than queued.
		if (paused) return;
		invalidate();
	}

	/**
	 * Holds widget bounds in dp as reported by AppWidgetManager options.
	 */
	private static class WidgetOptions
	{
		private int maxWidth;
		private int minWidth;
		private int maxHeight;
		private int minHeight;

		public WidgetOptions(Bundle options)
		{
			// Bundle.getInt yields 0 for a missing key, which checkProblemWidgetSize treats as an
			// uncommon width.
			maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
		}

		private WidgetOptions()
		{
		}

		@Override
		public Object clone()
		{
			return copy();
		}

		@Override
		public String toString()
		{
			return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", maxWidth, maxHeight, minWidth, minHeight);
		}

		/**
		 * Field-by-field copy used for normalization so the source object is never modified.
		 */
		public WidgetOptions copy()
		{
			WidgetOptions result = new WidgetOptions();
			result.minWidth = minWidth;
			result.minHeight = minHeight;
			result.maxHeight = maxHeight;
			result.maxWidth = maxWidth;
			return result;
		}
	}

	private EventListener weatherListener = new EventListener()
	{
		@Override
		public void onEvent(EventBase event)
		{
			if (paused) return;
			EventWithData e = (EventWithData)event;
			MomentModelDelta delta = (MomentModelDelta)e.data;
			// Only weather, day, location or full changes cause a redraw; other moment changes are
			// ignored.
			boolean weatherUpdated = delta.all || delta.weather || delta.day || delta.location != null;
			if (weatherUpdated) invalidate();
		}
	};

	private EventListener locationListener = new EventListener()
	{
		@Override
		public void onEvent(EventBase event)
		{
			LocationChangedEvent e = (LocationChangedEvent)event;
			// Events for other locations, by id or resolved id, are ignored, with case-insensitive
			// comparison.
			if (!e.locationId.equalsIgnoreCase(widgetModel.getLocation().getLocationId()) && !e.locationId.equalsIgnoreCase(widgetModel.getLocation().getResolvedId())) return;
			Moment moment = widgetModel.getMomentModel().moment;
			Location location = widgetModel.getLocation();
			// The case-sensitive check copies the event's moment. When the ids matched only
			// ignoring case, the moment instead goes live and is applied, for example event id
			// "ABC" against location id "abc".
			if (ObjectUtils.equal(location.getLocationId(), e.locationId) || ObjectUtils.equal(location.getResolvedId(), e.locationId)) {
				moment.assign(e.moment);
			}
			else {
				moment.setLive();
				moment.apply();
			}
		}
	};
}
