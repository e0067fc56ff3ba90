/*
 * Base class that ties one home-screen widget to its WidgetModel and draws it through RemoteViews.
 * The manager constructs it, then calls start, which turns on the current weather's auto update
 * and lets the subclass start. Later it calls dispose, which tears down the subclass only if it
 * was started and then releases the model. invalidate funnels every redraw into updateRemoteViews,
 * guarded by the initialized and disposed flags. The protected helpers fill in shared parts such
 * as the background, weather icon, pressure, buttons and click intents.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.Log;
import rs.lib.locale.Localization;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.widget.forecast.ForecastWeatherUtil;
import yo.widget.forecast.WidgetLayout;
import yo.widget.remote.RemoteViewsUtil;

/**
 * Base of the home-screen widget controllers, one a widget id. The constructor only builds the
 * model; the widget manager calls start() and dispose(). Nothing is drawn before start or after
 * dispose.
 */
public abstract class WidgetController {
    protected final Context context;
    /**
     * Null after dispose(); the disposed check in invalidate keeps redraws from reaching it.
     */
    protected WidgetModel widgetModel;
    /**
     * True while updateRemoteViews() runs.
     */
    protected boolean updating;
    protected boolean paused;
    protected boolean disposed;
    /**
     * Drawing is allowed once set; start() sets it.
     */
    protected boolean initialized;
    /**
     * Shared by all widgets, so two widgets never hand out equal PendingIntents.
     */
    protected static int requestCodeCounter;
    private final WidgetInfo myInfo;
    /**
     * Tells dispose whether start ran, so doDispose only ever pairs with doStart.
     */
    private boolean myIsStarted;

    public WidgetController(Context context, WidgetInfo info) {
        this.context = context;
        myInfo = info;
        widgetModel = new WidgetModel(info);
    }

    public int getWidgetId() {
        return myInfo.id;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts the current weather's auto update, then the subclass, which draws the widget.
     * A widget has no saved state, so onLoad() gets null.
     */
    public void start() {
        // The flags are set before doStart, so a redraw the subclass asks for inside doStart is
        // not dropped by invalidate.
        myIsStarted = true;
        initialized = true;
        widgetModel.getLocation().weather.current.setAutoUpdate(true);
        doStart();
        onLoad(null);
    }

    protected void doStart() {
    }

    protected void onLoad(Bundle savedInstanceState) {
    }

    public void dispose() {
        // A second dispose returns at once, so the model is released only once.
        if (disposed) return;
        disposed = true;
        if (myIsStarted) doDispose();
        widgetModel.dispose();
        widgetModel = null;
    }

    protected void doDispose() {
    }

    /**
     * Draws the widget now.
     */
    public void invalidate() {
        if (!initialized || disposed) return;
        updating = true;
        // finally resets updating even when drawing throws, so the flag cannot stay set.
        try {
            updateRemoteViews();
        } finally {
            updating = false;
        }
    }

    protected void updateRemoteViews() {
    }

    protected void refresh() {
        invalidate();
    }

    public Bundle getOptions() {
        // Reads the launcher's current options for this widget, such as its size bounds.
        return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
    }

    public void onOptionsChanged(Bundle options) {
    }

    /**
     * An intent the widget's provider received for this widget.
     */
    public void handleIntent(Intent intent) {
    }

    /**
     * True when the widget's location already is the given id, before or after resolving.
     */
    public boolean acceptLocation(String locationId) {
        Location location = widgetModel.getLocation();
        // Either id may match, so a request by the unresolved id and one by the id it resolved to
        // both count as the same location.
        return ObjectUtils.equal(location.getLocationId(), locationId) || ObjectUtils.equal(location.getResolvedId(), locationId);
    }

    /**
     * Re-points the widget's Location to the id in its WidgetInfo; the moment model follows.
     */
    public void reloadLocation() {
        widgetModel.getLocation().setLocationId(myInfo.locationId);
    }

    protected void updateBackground(RemoteViews views, int id) {
        // OR-ing 0xff000000 makes the colour fully opaque, so the separate alpha call alone sets
        // the transparency; 0xcc is 204 of 255, about 80% opaque.
        RemoteViewsUtil.setColorFilter(views, id, 0xff000000 | WidgetLayout.DEFAULT_COLOR);
        RemoteViewsUtil.setAlpha(views, id, 0xcc);
    }

    protected void updateWeatherIcon(RemoteViews views, int id) {
        MomentModel m = widgetModel.getMomentModel();
        // Night is judged by the location at the moment's GMT time, so the icon follows the chosen
        // moment rather than the clock.
        views.setImageViewResource(id, getWeatherIcon(m.weather, widgetModel.getLocation().isNightAtGmt(m.moment.getGmt())));
    }

    /**
     * The icon of the weather's sky category, a night one at night; a grey one without weather.
     */
    public static int getWeatherIcon(Weather w, boolean night) {
        if (w == null || !w.have) return R.drawable.weather_none;
        // Categories 2 and 3 have their own icons; any other value, 1 included, uses the first
        // set.
        switch (ForecastWeatherUtil.getSkyCategory(w)) {
            case 2:
                return night ? R.drawable.weather_night_2 : R.drawable.weather_day_2;
            case 3:
                return night ? R.drawable.weather_night_3 : R.drawable.weather_day_3;
            default:
                return night ? R.drawable.weather_night_1 : R.drawable.weather_day_1;
        }
    }

    protected void updatePressure(RemoteViews views, int id) {
        views.setTextViewText(id, WeatherUtil.formatPressure(widgetModel.getMomentModel().weather));
    }

    /**
     * Opens the app on the widget's location.
     */
    protected PendingIntent createClickPendingIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("open");
        // NEW_TASK is required to start an activity from outside one; SINGLE_TOP lets a
        // MainActivity already on top receive the intent instead of a second copy being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
        intent.putExtra("locationId", widgetModel.getLocation().getLocationId());
        return PendingIntent.getActivity(context, getRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * An intent for one of the app's activities about this widget.
     */
    protected Intent createIntent(Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getWidgetId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    protected int getRequestCode() {
        // Pre-increment gives 1, 2, 3 and so on across all widgets for the life of the process.
        return ++requestCodeCounter;
    }

    /**
     * Labels the buttons; their clicks are bound by the caller.
     */
    protected void updateButtons(RemoteViews views) {
        views.setTextViewText(R.id.btn_configuration, Localization.get("Options"));
    }

    protected void log(String tag, String format, Object... args) {
        Log.debug(tag, format, args);
    }

    /**
     * A forecast cell was tapped without moving the moment or the location: the new selection is
     * drawn.
     */
    protected void handleSelection(String dateText, String timeText) {
        log("WidgetController", "handleSelection: date=%s, time=%s", dateText, timeText);
        // Logs the texts and then redraws through invalidate, so the same start and dispose guards
        // apply.
        invalidate();
    }
}
