/*
 * Loads the bundled place list once into a map keyed by normalized id, keeping file order, with
 * each LocationInfo bound to the default SharedPreferences. init must run before LocationManager,
 * Location or anything else calls geti, which returns null until then.
 */
package yo.lib.model.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * The places the app knows, read from assets/locations.json at start.
 */
public class LocationInfoCollection {
    private static LocationInfoCollection ourInstance;

    public static LocationInfoCollection geti() {
        return ourInstance;
    }

    /**
     * Called once by the Application.
     */
    public static void init(Context context) {
        // A second call builds a new instance and reads the file again.
        ourInstance = new LocationInfoCollection(context);
    }

    /**
     * Linked so getAll keeps file order; a duplicate id replaces the earlier info but keeps that
     * earlier position.
     */
    private final Map<String, LocationInfo> myMap = new LinkedHashMap<>();

    private LocationInfoCollection(Context context) {
        try {
            InputStream in = context.getAssets().open("locations.json");
            // The whole asset is read into memory before it is decoded as UTF-8.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            JSONArray list = new JSONArray(out.toString("UTF-8"));
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            for (int i = 0; i < list.length(); i++) {
                LocationInfo info = new LocationInfo(list.getJSONObject(i), prefs);
                myMap.put(info.getId(), info);
            }
        } catch (Exception e) {
            // Any read or parse failure, a bad entry included, ends in this unchecked exception,
            // so startup fails instead of running with a partial list.
            throw new RuntimeException("locations.json can't be read", e);
        }
    }

    /**
     * Null when the id is unknown.
     */
    public LocationInfo get(String id) {
        // The query is normalized too, so " ABC " finds the entry "abc"; a null id finds nothing.
        return myMap.get(LocationUtil.normalizeId(id));
    }

    /**
     * In the order of the file.
     */
    public List<LocationInfo> getAll() {
        // A fresh copy each call, so callers may change it without touching the map.
        return new ArrayList<>(myMap.values());
    }
}
