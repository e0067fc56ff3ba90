/*
 * Routes each widget's system callbacks to one long-lived controller for each widget id, cached in
 * a SparseArray. getController is the only place controllers are created: it checks the cache,
 * then the stored WidgetInfo, and only when neither exists does it save a fresh info with the
 * provider's type. The stored type, not the caller's, then picks the controller class, and the
 * controller is cached and started. delete undoes all of this: it drops the cache entry, detaches
 * any host listener, disposes the controller and erases the stored info.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import yo.host.Host;
import yo.widget.clock.ClockWidgetController;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.inspector.InspectorWidgetController;
import yo.widget.small.MiniWidgetController;
import yo.widget.small.NanoWidgetController;

/**
 * Keeps one started controller a home-screen widget id. The providers hand it the system's calls;
 * a widget seen for the first time gets a WidgetInfo of its provider's type.
 */
public class WidgetManager {
    private final Context myContext;
    private final WidgetSettings mySettings;
    private final SparseArray<WidgetController> myControllers = new SparseArray<>();

    public WidgetManager(Context context, WidgetSettings settings) {
        // Controllers get the application context, which outlives the contexts of single provider
        // callbacks.
        myContext = context.getApplicationContext();
        mySettings = settings;
    }

    /**
     * The started controller of the widget, created when there is none.
     */
    private WidgetController getController(int id, int type) {
        // For an id already cached the type argument is ignored.
        WidgetController controller = myControllers.get(id);
        if (controller != null) return controller;
        WidgetInfo info = mySettings.getWidgetInfo(id);
        if (info == null) {
            info = new WidgetInfo(id, type);
            // Saving at once puts this instance into WidgetSettings' cache, so later edits through
            // WidgetSettings reach this same object.
            mySettings.save(info);
        }
        // TYPE_CLOCK, TYPE_SMALL_CLOCK and any other value, 0 included, fall to the default and
        // get a ClockWidgetController.
        switch (info.type) {
            case WidgetInfo.TYPE_FORECAST:
                controller = new ForecastWidgetController(myContext, info);
                break;
            case WidgetInfo.TYPE_INSPECTOR:
                controller = new InspectorWidgetController(myContext, info);
                break;
            case WidgetInfo.TYPE_MINI:
                controller = new MiniWidgetController(myContext, info);
                break;
            case WidgetInfo.TYPE_NANO:
                controller = new NanoWidgetController(myContext, info);
                break;
            default:
                controller = new ClockWidgetController(myContext, info);
        }
        myControllers.put(id, controller);
        controller.start();
        return controller;
    }

    /**
     * A new controller draws when it starts; the others redraw.
     */
    public void update(int[] ids, int type) {
        for (int id : ids) {
            // Only known ids are refreshed, so a new widget is drawn once, by its start, and not a
            // second time.
            if (myControllers.get(id) != null) myControllers.get(id).refresh();
            else getController(id, type);
        }
    }

    public void onOptionsChanged(int id, Bundle options, int type) {
        getController(id, type).onOptionsChanged(options);
    }

    /**
     * A broadcast of the widget's own views, naming the widget in its appWidgetId extra.
     */
    public void handleIntent(Intent intent, int type) {
        // An intent without the extra gives id 0, which is then handled like any other id.
        getController(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), type).handleIntent(intent);
    }

    /**
     * After the widget's WidgetInfo was edited: its location is re-read and it redraws.
     */
    public void onSettingsChange(int id) {
        // Type 0 only matters when no info is stored: a WidgetInfo of type 0 is then saved and, by
        // the default branch, a ClockWidgetController is started.
        WidgetController controller = getController(id, 0);
        controller.reloadLocation();
        controller.refresh();
    }

    public void delete(int[] ids) {
        for (int id : ids) {
            WidgetController controller = myControllers.get(id);
            if (controller != null) {
                myControllers.remove(id);
                // The listener is removed before dispose, so the Host stops calling the controller
                // before it is torn down.
                if (controller instanceof Host.HostListener) Host.getInstance().removeListener((Host.HostListener) controller);
                controller.dispose();
            }
            // The stored info is removed even when no controller was cached, as for a widget never
            // drawn in this process.
            mySettings.remove(id);
        }
    }
}
