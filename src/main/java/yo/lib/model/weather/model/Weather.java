/*
 * Mutable snapshot of weather values, filled from server JSON by reflectJson and then finalized by
 * apply, which sets have from the temperature. Numbers read as NaN when absent or unparsable, and
 * strings read as null, so formatters and the icon code can test each value on its own. The error
 * fields live beside the values: reflectJson clears them, and a caller that got an error sets it
 * afterwards with setError.
 */
package yo.lib.model.weather.model;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

/**
 * Weather at one place and time, read from a "weather" node of the server (or one forecast
 * interval). Values are attributes, "value" for numbers, dates in GMT "yyyy-MM-ddTHH:mm:ss";
 * missing numbers are NaN.
 */
public class Weather {
    /**
     * Set only by apply(); reflectJson leaves it unchanged, so apply must follow a read for it to
     * match the new values.
     */
    public boolean have = false;
    public final TimeValue updateTime = new TimeValue();
    public final Sky sky = new Sky();
    public float temperature = Float.NaN;
    public float feelsLike = Float.NaN;
    public float dewPoint = Float.NaN;
    public float humidity = Float.NaN;
    public float pressure = Float.NaN;
    public float windSpeed = Float.NaN;
    public float windDirection = Float.NaN;
    public String errorId;
    public String errorMessage;

    /**
     * Null clears everything. The error is cleared too: the caller sets it afterwards.
     */
    public void reflectJson(JSONObject json) {
        updateTime.value = TimeUtils.parseTime(JsonUtil.getAttribute(json, "updateTime/value"));
        temperature = readFloat(json, "temperature/value");
        feelsLike = readFloat(json, "feelsLike/value");
        dewPoint = readFloat(json, "dewPoint/value");
        humidity = readFloat(json, "humidity/value");
        pressure = readFloat(json, "pressure/value");
        windSpeed = readFloat(json, "wind/speed/value");
        windDirection = readFloat(json, "wind/direction/value");
        sky.clouds.myValue = JsonUtil.getAttribute(json, "sky/clouds/value");
        sky.precipitation = JsonUtil.getAttribute(json, "sky/precipitation/intensity");
        sky.description = JsonUtil.getAttribute(json, "sky/description/$t");
        errorId = null;
        errorMessage = null;
    }

    public void setError(String id, String message) {
        errorId = id;
        errorMessage = message;
    }

    /**
     * Weather counts as had when its temperature is known, with or without an error.
     */
    public void apply() {
        have = !Float.isNaN(temperature);
    }

    /**
     * A missing attribute and a string Float cannot parse both give NaN: "12.5" gives 12.5, while
     * "n/a" gives NaN.
     */
    private static float readFloat(JSONObject json, String path) {
        String s = JsonUtil.getAttribute(json, path);
        try {
            return s == null ? Float.NaN : Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    @Override
    public String toString() {
        return "[Weather] have=" + have + ", temperature=" + temperature + ", clouds=" + sky.clouds.myValue + ", description=" + sky.description
                + ", updateTime=" + updateTime.value + (errorId != null ? ", error=" + errorId + " " + errorMessage : "");
    }

    public static class TimeValue {
        public Date value;
    }

    public static class Clouds {
        /**
         * Written only by Weather.reflectJson, which may reach this private field because it is a
         * member of the enclosing class.
         */
        private String myValue;

        /**
         * clear, fair, partlyCloudy, mostlyCloudy or overcast; null when unknown.
         */
        public String getValue() {
            return myValue;
        }
    }

    public static class Sky {
        public final Clouds clouds = new Clouds();
        /**
         * unknown, light, regular or heavy; null without precipitation.
         */
        public String precipitation;
        /**
         * The observer's words, as "Light Rain, Mist".
         */
        public String description;

        /**
         * The constant is compared to the value, so a null cloud value simply counts as not
         * overcast.
         */
        public boolean isOvercast() {
            return "overcast".equals(clouds.myValue);
        }
    }
}
