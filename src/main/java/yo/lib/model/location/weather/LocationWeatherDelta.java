/*
 * Flags telling which parts of a location's weather one change touched.
 */
package yo.lib.model.location.weather;

/**
 * What a LocationWeather change touched.
 */
public class LocationWeatherDelta {
    public boolean all;
    public boolean current;
    public boolean forecast;
}
