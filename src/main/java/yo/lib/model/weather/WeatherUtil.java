/*
 * Turns a Weather's fields into display strings for the widgets. Each formatter first guards
 * against a null weather or a NaN value, which is how Weather marks a missing number. It then
 * rounds to the nearest whole number with Math.round and adds a localized label or unit.
 */
package yo.lib.model.weather;

import java.text.SimpleDateFormat;
import java.util.Locale;

import rs.lib.locale.Localization;

import yo.lib.model.weather.model.Weather;

/**
 * Texts for the weather values, in metric units. A weather that is null, or a value it does not
 * have, gives "" ("?" for the temperature).
 */
public class WeatherUtil {
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * "12°", or "12°C" with the unit.
     */
    public static String formatTemperature(Weather w, boolean unit) {
        if (w == null || Float.isNaN(w.temperature)) return "?";
        return Math.round(w.temperature) + (unit ? "°C" : "°");
    }

    public static String formatWindSpeed(Weather w) {
        if (w == null || Float.isNaN(w.windSpeed)) return "";
        return Math.round(w.windSpeed) + " " + Localization.get("m/s");
    }

    /**
     * The nearest of the eight compass points the wind blows from.
     */
    public static String formatWindDirection(Weather w) {
        if (w == null || Float.isNaN(w.windDirection)) return "";
        // Dividing by 45 gives the sector; rounding picks the nearest point and % 8 folds a full
        // turn back to N. Example: 350 / 45 = 7.78, which rounds to 8, and 8 % 8 = 0 gives N; 100
        // / 45 = 2.22 rounds to 2, which gives E.
        return DIRECTIONS[Math.round(w.windDirection / 45) % 8];
    }

    /**
     * The sky description, translated token by token.
     */
    public static String formatDescription(Weather w) {
        // sky is final and always set, so only its description needs the null check.
        if (w == null || w.sky.description == null) return "";
        return SkyDescriptionLocale.get(w.sky.description);
    }

    public static String formatFeelsLike(Weather w) {
        if (w == null || Float.isNaN(w.feelsLike)) return "";
        return Localization.get("Feels like") + " " + Math.round(w.feelsLike) + "°";
    }

    public static String formatHumidity(Weather w) {
        if (w == null || Float.isNaN(w.humidity)) return "";
        return Localization.get("Humidity") + " " + Math.round(w.humidity) + "%";
    }

    public static String formatDewPoint(Weather w) {
        if (w == null || Float.isNaN(w.dewPoint)) return "";
        return Localization.get("Dew point") + " " + Math.round(w.dewPoint) + "°";
    }

    public static String formatPressure(Weather w) {
        if (w == null || Float.isNaN(w.pressure)) return "";
        return Math.round(w.pressure) + " " + Localization.get("hPa");
    }

    /**
     * The device's time of the observation; "Update error" while the last update failed.
     */
    public static String formatUpdateTime(Weather w) {
        if (w == null) return "";
        if (w.errorId != null) return Localization.get("Update error");
        // An error wins over the time; with neither an error nor a time the text is empty.
        if (w.updateTime.value == null) return "";
        // HH:mm is formatted in the device's default time zone; Locale.US keeps the digits Western
        // whatever the device language.
        return Localization.get("Updated") + " " + new SimpleDateFormat("HH:mm", Locale.US).format(w.updateTime.value);
    }
}
