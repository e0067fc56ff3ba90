/*
 * Room type converters that store JSON objects, dates and load errors as TEXT columns. A JSON
 * object is stored as its string form, a date as its millisecond count in decimal, and a LoadError
 * as a small JSON object with id and message. Reading reverses each step, and stored JSON that
 * cannot be parsed reads back as null rather than failing the query.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

import rs.lib.LoadError;

/**
 * TEXT columns of the weather table. Null maps to null both ways.
 */
public class EntityTypeConverter {
    private static final String ID = "id";
    private static final String MESSAGE = "message";

    @TypeConverter
    public static String jsonToString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    @TypeConverter
    public static JSONObject jsonFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // A malformed stored string reads as no value instead of throwing inside Room's row
            // mapping.
            return null;
        }
    }

    // Milliseconds since the epoch, so no precision is lost.
    @TypeConverter
    public static String downloadTimeToString(Date date) {
        return date == null ? null : Long.toString(date.getTime());
    }

    @TypeConverter
    public static Date downloadTimeFromString(String text) {
        return text == null ? null : new Date(Long.parseLong(text));
    }

    @TypeConverter
    public static String errorToString(LoadError error) {
        if (error == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put(ID, error.getId());
            json.put(MESSAGE, error.getMessage());
        } catch (JSONException e) {
            return null;
        }
        return json.toString();
    }

    @TypeConverter
    public static LoadError fromString(String text) {
        JSONObject json = jsonFromString(text);
        if (json == null) {
            return null;
        }
        // optString with a null fallback keeps a missing id or message null instead of turning it
        // into an empty string.
        return new LoadError(json.optString(ID, null), json.optString(MESSAGE, null));
    }
}
