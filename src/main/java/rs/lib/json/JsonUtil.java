/*
 * Static helpers that navigate, create and read members of org.json objects along slash-separated
 * paths. getJson walks the path and can build missing objects, getArray does the same for one
 * array member, and getAttribute splits off the last segment as the member name. The private put
 * wraps JSONException in a RuntimeException, so the creating helpers need no checked exception.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the server's XML-like replies: attributes are string members, text content is
 * "$t". Paths go down nested objects with '/', for example "weather/provider". A null object
 * gives null.
 */
public class JsonUtil {

    public static JSONObject copy(JSONObject json) throws JSONException {
        // Deep copy through serialization: the result shares no nested objects with the source.
        return json == null ? null : new JSONObject(json.toString());
    }

    public static JSONObject getJson(JSONObject json, String path) {
        return getJson(json, path, false);
    }

    /**
     * With create, missing objects on the path are added.
     */
    public static JSONObject getJson(JSONObject json, String path, boolean create) {
        for (String name : path.split("/")) {
            // A missing link without create ends the walk with null; for example, "a/b/c" returns
            // null when a has no member b.
            if (json == null) return null;
            // optJSONObject gives null when the member is absent or is not an object, so with
            // create a non-object value is overwritten by a new empty object.
            JSONObject child = json.optJSONObject(name);
            if (child == null && create) {
                child = new JSONObject();
                put(json, name, child);
            }
            json = child;
        }
        return json;
    }

    public static JSONArray getArray(JSONObject json, String name, boolean create) {
        if (json == null) return null;
        JSONArray array = json.optJSONArray(name);
        if (array == null && create) {
            array = new JSONArray();
            put(json, name, array);
        }
        return array;
    }

    /**
     * The member's value as a string; null when it is missing or null.
     */
    public static String getAttribute(JSONObject json, String path) {
        // Example: "weather/provider/name" reads member name of the object at weather/provider; a
        // path with no slash reads from json directly.
        int i = path.lastIndexOf('/');
        if (i != -1) {
            json = getJson(json, path.substring(0, i));
            path = path.substring(i + 1);
        }
        if (json == null) return null;
        Object value = json.opt(path);
        // Numbers and booleans are turned into text, so the number 5 gives "5".
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public static void putString(JSONObject json, String name, String value) throws JSONException {
        json.put(name, value);
    }

    private static void put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
