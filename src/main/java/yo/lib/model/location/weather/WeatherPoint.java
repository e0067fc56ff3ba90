/*
 * Holds the weather of one forecast interval with its start and finish dates; the dates are
 * package-private fields read directly within this package, while the weather has a public getter.
 */
package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * One forecast interval: the weather from start (included) to finish (excluded).
 */
public class WeatherPoint {
    final Date myStart;
    final Date myFinish;
    private final Weather myWeather;

    WeatherPoint(Date start, Date finish, Weather weather) {
        myStart = start;
        myFinish = finish;
        myWeather = weather;
    }

    public Weather getWeather() {
        return myWeather;
    }
}
