/*
 * Keeps one process-wide Platform that holds the application context and a controller for the main
 * thread's Looper; Display and ValidatableData reach them through get(). init() replaces any
 * existing instance and also sets the global debug and phone flags from the context. A Platform
 * that get() creates before init() has a null context, so hasNetworkConnection() reports false and
 * Display's calls throw.
 */
package rs.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.analytics.Tracker;

import rs.lib.w.ThreadController;

/**
 * The process singleton: the application context, the main thread's controller and the analytics
 * tracker. The Application calls init() first, then sets the tracker.
 */
public class Platform {
    private static Platform ourInstance;

    public static Platform get() {
        if (ourInstance == null) ourInstance = new Platform(null);
        return ourInstance;
    }

    public static void init(Context context) {
        // The application context is kept rather than the one passed in, so an Activity is not
        // held for the life of the process.
        ourInstance = new Platform(context.getApplicationContext());
        Log.DEBUG = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Device.isPhone = context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public final ThreadController mainThreadController;
    public Tracker tracker;
    private final Context myContext;

    private Platform(Context context) {
        myContext = context;
        mainThreadController = new ThreadController(Looper.getMainLooper());
    }

    public Context getContext() {
        return myContext;
    }

    public boolean hasNetworkConnection() {
        if (myContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
