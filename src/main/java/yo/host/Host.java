/*
 * Keeps the process-wide Host created by init, which builds the model, the day store and the
 * widget manager around one shared WidgetSettings. It also watches configuration changes and tells
 * listeners when the orientation flips. getInstance returns null until init has run.
 */
package yo.host;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;

import yo.host.model.DayStore;
import yo.host.model.HostModel;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetManager;
import yo.widget.WidgetSettings;

/**
 * The process singleton that owns the app-wide model, the widgets and the selected days. Listeners
 * hear of screen orientation changes.
 */
public class Host {
    public interface HostListener {
        void onOrientationChanged(boolean isPortrait);
    }

    /**
     * Set only by init; a second init would replace it.
     */
    private static Host ourInstance;

    public static Host getInstance() {
        return ourInstance;
    }

    /**
     * Called once by the Application, after Platform and LocationInfoCollection.
     */
    public static void init(Context context) {
        ourInstance = new Host(context);
    }

    private final HostModel myModel;
    private final DayStore myDayStore;
    private final WidgetManager myWidgetManager;
    private final ArrayList<HostListener> myListeners = new ArrayList<>();
    private int myOrientation;

    private Host(Context context) {
        // One WidgetSettings object is shared by the model and the widget manager.
        WidgetSettings widgetSettings = new WidgetSettings(context);
        myModel = new HostModel(new LocationManager(context), widgetSettings);
        myDayStore = new DayStore(context);
        myWidgetManager = new WidgetManager(context, widgetSettings);
        // The starting orientation, against which the first configuration change is compared.
        myOrientation = context.getResources().getConfiguration().orientation;
        context.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration config) {
                // Configuration changes that keep the orientation are ignored.
                if (config.orientation == myOrientation) return;
                myOrientation = config.orientation;
                // Iterates over a copy, so a listener may add or remove listeners during the
                // callback.
                for (HostListener l : new ArrayList<>(myListeners)) {
                    // Any orientation other than portrait, undefined included, is reported as not
                    // portrait.
                    l.onOrientationChanged(myOrientation == Configuration.ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onLowMemory() {
            }
        });
    }

    public HostModel getModel() {
        return myModel;
    }

    public DayStore getDayStore() {
        return myDayStore;
    }

    public WidgetManager getWidgetManager() {
        return myWidgetManager;
    }

    /**
     * Adding a listener twice keeps one entry.
     */
    public void addListener(HostListener l) {
        // contains compares with equals, so an equal listener also counts as present.
        if (!myListeners.contains(l)) myListeners.add(l);
    }

    public void removeListener(HostListener l) {
        // Removing a listener that was never added does nothing.
        myListeners.remove(l);
    }
}
