/*
 * Each test calls createWidget, which waits until a temperature is shown, and then works through
 * view, text, tap, resize and layoutOf. stopApp deletes every recorded widget and stops the
 * server. The clock shift is set before any widget exists, so every time the widgets show is
 * computed on the shifted clock.
 */
package yo.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.TestApp;
import yo.server.WeatherServerStub;

/**
 * Widgets as the home screen runs them: real providers through ShadowAppWidgetManager, weather from
 * the stub server (London is the home), the server's and the app's clock at 12:00-12:30 GMT today.
 */
public abstract class WidgetTestCase {
    private static final long HALF_HOUR_MS = 30 * 60 * 1000L;
    protected Application app;
    protected AppWidgetManager manager;
    protected ShadowAppWidgetManager shadowManager;
    protected WeatherServerStub server;
    /**
     * Ids of the widgets this test created, so that stopApp can delete each one.
     */
    private final List<Integer> myIds = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        server = TestApp.start();
        long now = System.currentTimeMillis();
        // Rounds now down to the start of the GMT day (48 half hours) and adds 24.5 half hours,
        // giving 12:15. For example, at 09:40 the gap is 2 h 35 min, about 5.17 half hours,
        // rounded to 5. Both clocks then move by 150 min and read 12:10.
        long target = now / (48 * HALF_HOUR_MS) * 48 * HALF_HOUR_MS + 49 * HALF_HOUR_MS / 2; // 12:15
        int halfHours = Math.round((target - now) / (float) HALF_HOUR_MS);
        server.clockShiftMs = halfHours * HALF_HOUR_MS;
        // The app's correction in minutes equals the server's shift, so the app and the server
        // agree on the time.
        TimeUtils.setGmtCorrectionMin(halfHours * 30);
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        shadowManager = shadowOf(manager);
    }

    @After
    public void stopApp() {
        // the home screen removes the widgets: their controllers stop
        for (int id : myIds) shadowManager.getAppWidgetProviderFor(id).onDeleted(app, new int[] {id});
        server.stop();
    }

    /**
     * A new widget, once it shows the weather.
     */
    protected int createWidget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        int id = shadowManager.createWidget(provider, layout);
        myIds.add(id);
        // The pattern accepts only digits followed by a degree sign, so a widget showing a minus
        // sign or no number keeps the test waiting.
        TestApp.waitFor(() -> text(id, R.id.temperature).matches("\\d+°"));
        return id;
    }

    /**
     * The home screen's size options in dp after a resize, then its next update.
     */
    protected void resize(int id, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        // Min and max are equal, so the provider sees one fixed size. The options are stored in
        // the manager first, then the provider is told and asked to redraw, in that order.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        manager.updateAppWidgetOptions(id, options);
        AppWidgetProvider provider = shadowManager.getAppWidgetProviderFor(id);
        provider.onAppWidgetOptionsChanged(app, manager, id, options);
        provider.onUpdate(app, manager, new int[] {id});
    }

    protected View view(int id, int viewId) {
        return shadowManager.getViewFor(id).findViewById(viewId);
    }

    protected String text(int id, int viewId) {
        View v = view(id, viewId);
        // A missing view reads as "", so waitFor conditions can poll before the widget is drawn.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    /**
     * Taps the view and returns the activity that was started.
     */
    protected Intent tap(View v) {
        v.performClick();
        // The intent the click started, read from the application's shadow queue.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The layout of the views last pushed for the widget.
     */
    protected int layoutOf(int id) {
        // Reads private fields of ShadowAppWidgetManager and of its per-widget record by name;
        // these names must exist in the Robolectric version in use.
        Map<Integer, Object> infos = ReflectionHelpers.getField(shadowManager, "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
        return views.getLayoutId();
    }
}
