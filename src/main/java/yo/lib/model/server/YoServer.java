/*
 * Process-wide holder of the weather server's settings. init() must run before geti() returns
 * anything but null. The script URL is looked up in the default shared preferences on every call,
 * so a changed setting takes effect on the next request without a restart.
 */
package yo.lib.model.server;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

import rs.lib.RequestParams;

import yo.app.R;

/**
 * The weather server. Its script URL is the setting "pref_server_script_url" of the default
 * SharedPreferences, R.string.server_script_url when not set; it is read for each request.
 */
public class YoServer {
    private static final String PREF_SCRIPT_URL = "pref_server_script_url";
    private static YoServer ourInstance;

    public static YoServer geti() {
        return ourInstance;
    }

    /**
     * Called once by the Application.
     */
    public static void init(Context context) {
        ourInstance = new YoServer(context);
    }

    /**
     * The protocol version the app speaks, sent with each request.
     */
    public int version = 1;
    private final Context myContext;
    /**
     * One shared RequestParams instance is handed out by getParams(), so anything one caller adds
     * is seen by every later caller.
     */
    private final RequestParams myParams = new RequestParams();

    private YoServer(Context context) {
        myContext = context;
    }

    public String getServerScriptUrl() {
        return PreferenceManager.getDefaultSharedPreferences(myContext).getString(PREF_SCRIPT_URL, myContext.getString(R.string.server_script_url));
    }

    /**
     * Extra parameters sent with each request.
     */
    public RequestParams getParams() {
        return myParams;
    }
}
