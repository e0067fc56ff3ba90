/*
 * Backs WidgetInfo with a private SharedPreferences file named "widgets": each widget has one JSON
 * string under "widget_" plus its id, holding type, locationId and showButtons. getWidgetInfo
 * reads through a SparseArray cache, save fills the cache before writing the preference, and
 * remove clears both, so the two agree for ids handled here.
 */
package yo.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;

/**
 * The one store of WidgetInfo (a JSON entry a widget in SharedPreferences) and of the widget style.
 * It hands out one WidgetInfo instance a widget id, so an edit is seen by the widget at once.
 */
public class WidgetSettings {
    private final SharedPreferences myPrefs;
    private final SparseArray<WidgetInfo> myInfos = new SparseArray<>();

    public WidgetSettings(Context context) {
        myPrefs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE);
    }

    /**
     * Null when the widget is unknown.
     */
    public WidgetInfo getWidgetInfo(int id) {
        WidgetInfo info = myInfos.get(id);
        if (info != null) return info;
        String text = myPrefs.getString("widget_" + id, null);
        // A widget with no stored entry gives null, and so does a corrupt or incomplete entry.
        // Neither is cached, so WidgetManager then saves a fresh info over the entry.
        if (text == null) return null;
        try {
            JSONObject json = new JSONObject(text);
            info = new WidgetInfo(id, json.getInt("type"));
            info.locationId = json.getString("locationId");
            info.showButtons = json.getBoolean("showButtons");
        } catch (JSONException e) {
            Log.exception(e);
            return null;
        }
        myInfos.put(id, info);
        return info;
    }

    public void save(WidgetInfo info) {
        myInfos.put(info.id, info);
        JSONObject json = new JSONObject();
        try {
            // The calls put only an int, a String and a boolean; any JSONException is rethrown
            // unchecked.
            json.put("type", info.type).put("locationId", info.locationId).put("showButtons", info.showButtons);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply writes in the background, but the cache already holds the info, so reads in this
        // process see it at once.
        myPrefs.edit().putString("widget_" + info.id, json.toString()).apply();
    }

    public void remove(int id) {
        myInfos.remove(id);
        myPrefs.edit().remove("widget_" + id).apply();
    }

    public String getStyleId() {
        // Returns "dark" when no style has been stored.
        return myPrefs.getString("styleId", "dark");
    }
}
