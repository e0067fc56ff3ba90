/*
 * Turns forecast weather into sky categories 1 to 3 and background colours; getSkyColor combines
 * getSkyCategory with the non-dark colours of getCategoryColor.
 */
package yo.widget.forecast;

import java.util.Date;

import rs.lib.util.ObjectUtils;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

public class ForecastWeatherUtil {

	public static Weather findWeatherAt(ForecastWeather forecast, Date date) {
		WeatherPoint p = forecast.findForecastPointForGmt(date);
		// Null when the forecast has no point for the date.
		return p == null ? null : p.getWeather();
	}

	public static int getSkyColor(Weather weather) {
		// Kept for null weather and category 1.
		int color = -12815446;
		if (weather != null) {
			int skyCategory = getSkyCategory(weather);
			switch (skyCategory) {
				case 2:
					color = -11829868;
					break;
				case 3:
					color = -8156009;
					break;
				case 1:
				default:
					break;
			}

		}
		return color;
	}

	public static int getSkyCategory (Weather weather) {
		String clouds = weather.sky.clouds.getValue();
		int skyCat = 1;
		// mostlyCloudy is tested first, so it yields 2 even when isOvercast is true; weather must
		// be non-null.
		if (ObjectUtils.equal(clouds, "mostlyCloudy")) {
			skyCat = 2;
		} else if (weather.sky.isOvercast()) {
			skyCat = 3;
		}
		return skyCat;
	}

	public static int getCategoryColor(int skyCat, boolean dark) {
		int color;
		switch (skyCat) {
			case 2:
				if (dark) {
					color = -13548470;
				} else {
					color = -11829868;
				}
				break;
			case 3:
				if (dark) {
					color = -12893885;
				} else {
					color = -8156009;
				}
				break;
			case 1:
			// Any category other than 2 or 3 gets the category 1 colours.
			default:
				if (dark) {
					color = -14536875;
				} else {
					color = -12815446;
				}
				break;

		}
		return color;
	}

}
