/*
 * Each widget type's AppWidgetProvider subclass passes its TYPE_ constant to this constructor.
 * Every callback forwards to the Host's WidgetManager with that type, so a widget seen for the
 * first time is saved with the right kind. onReceive intercepts update broadcasts that name one
 * widget and sends them to handleIntent instead of onUpdate; all other intents take
 * AppWidgetProvider's normal dispatch.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * Base of the widget providers, one a widget type: hands the system's calls and the widgets' own
 * broadcasts to the widget manager.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
    private final int myType;

    protected WidgetProvider(int type) {
        myType = type;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the widget's own broadcasts name one widget and carry no id list
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)
                && !intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            Host.getInstance().getWidgetManager().handleIntent(intent, myType);
            return;
        }
        // AppWidgetProvider's own dispatch calls the onUpdate, onAppWidgetOptionsChanged and
        // onDeleted overrides below.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Host.getInstance().getWidgetManager().update(appWidgetIds, myType);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Host.getInstance().getWidgetManager().onOptionsChanged(appWidgetId, newOptions, myType);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // No type is passed, as delete never creates controllers.
        Host.getInstance().getWidgetManager().delete(appWidgetIds);
    }
}
