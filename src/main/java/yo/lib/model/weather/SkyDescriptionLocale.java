/*
 * Turns English, comma-separated sky descriptions into the current locale. Each token is split
 * into an optional intensity word, an optional modifier, a phenomenon, an optional trailing type
 * word and an optional trailing "In Vicinity". Each part is translated through LocaleManager and
 * the parts are joined back in that order. Any part without a translation keeps its English text.
 * Results are cached per input string, and the cache is emptied when the locale changes, through a
 * listener registered on the first call.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rs.lib.Log;
import rs.lib.j.EventBase;
import rs.lib.j.EventListener;
import rs.lib.o.LocaleManager;

public class SkyDescriptionLocale {
	/**
	 * The suffix text that is matched at the end of a token, and the translation key used for it.
	 */
	public static String ourLastDescriptor = "In Vicinity";
	public static String ourLastDescriptorKey = "In Vicinity";
	/**
	 * Cache from the raw description to its translated form, shared by all callers.
	 */
	private static HashMap<String, String> ourTextToLocalMap = new HashMap<String, String>();
	private static EventListener onLocaleChange;
	
	public static String get(String skyDescription) {
		// The locale listener is registered only once, so that cached text in an old language is
		// dropped when the locale changes.
		if (onLocaleChange == null) {
			onLocaleChange = new EventListener() {
				
				@Override
				public void onEvent(EventBase e) {
					ourTextToLocalMap.clear();
				}
			};
			LocaleManager.onLocaleChange.add(onLocaleChange);
		}
		String r = ourTextToLocalMap.get(skyDescription);
		// A null description gives null from getImpl. That null is stored, but it still reads back
		// as a miss, so it is worked out again on every call.
		if (r == null) {
		    	r = getImpl(skyDescription);
		    	ourTextToLocalMap.put(skyDescription, r);
		}
		return r;
	}
	
	private static String getImpl(String skyDescription) {
	    if (skyDescription == null) return skyDescription;
		// For example, "Light Rain, Mist" is split into "Light Rain" and " Mist", each token is
		// translated, and the results are joined with ", ".
		String[] a = skyDescription.split(",");
		String r = "";
		for (int i = 0; i < a.length; i++) {
			String token = getLocalToken(a[i]);
			if (!"".equals(r)) r += ", ";
			r += token;
		}
		return r;
	}

	/**
	 * Trace of "Light Freezing Rain Showers In Vicinity": "Light" is stripped as the intensity
	 * word and "Freezing" as the modifier, leaving "Rain Showers In Vicinity". "In Vicinity" is
	 * found at index 13 = 24 - 11 and removed, then "Showers" at index 5 = 12 - 7, leaving the
	 * phenomenon "Rain". The translated parts are joined as intensity, modifier, phenomenon, type
	 * word, vicinity.
	 */
	private static String getLocalToken(String token) {
		String prefix0 = null;
		String prefix = null;
		String phenom = null;
		String postfix = null;
		String lastDescriptor = null;
		String t = token.trim();
		Map<String, String> map = getPrefix0Map();
		// Only the first key that matches at the start is removed. When several keys match,
		// HashMap order decides which one is tried first.
		for(String key: map.keySet()) {
			if (t.indexOf(key) == 0) {
				String v = LocaleManager.translate(map.get(key));
				if (v == null) v = key;
				prefix0 = v;
				t = t.substring(key.length()).trim();
				break;
			}
		}
		
		map = getPrefixMap();
		Set<String> keys = map.keySet();
		for(String key: keys) {
			if (t.indexOf(key) == 0) {
				String v = LocaleManager.translate(map.get(key));
				if (v == null) v = key;
				prefix = v;
				t = t.substring(key.length()).trim();
				break;
			}
		}

		int i = t.lastIndexOf(ourLastDescriptor);
		// The descriptor is taken only when it ends the token; the index check stops a match in
		// the middle of the token.
		if (i == (t.length() - ourLastDescriptor.length()) && i != -1) {
			String v = LocaleManager.translate(ourLastDescriptorKey);
			lastDescriptor = v != null ? v : ourLastDescriptor;
			t = t.substring(0, i).trim();
		}
		
		// "Snow Showers" and "Sleet Showers" are phenom entries, so "Showers" must not be split off
		// them.
		if (!"Snow Showers".equals(t) && !"Sleet Showers".equals(t)) {
			map = getPostfixMap();
			keys = map.keySet();
			for(String key: keys) {
				i = t.lastIndexOf(key);
				// With i != 0, a bare "Showers" or "Drizzle" is left as the phenomenon, so the
				// phenomenon is never empty.
				if (i == (t.length() - key.length())  && i != -1 && i != 0) {
					String v = LocaleManager.translate(map.get(key));
					postfix = v != null ? v : key;
					t = t.substring(0, i).trim();
					break;
				}
			}	
		}
		
		// An unknown phenomenon is logged and kept untranslated, so the output still shows
		// something readable.
		String phenomKey = getPhenomMap().get(t);
		if (phenomKey != null) {
			String v = LocaleManager.translate(phenomKey);
			if (v == null) v = t;
			phenom = v;
		} else {
			Log.warning("LocalSkyDescription. Unexpected phenom: \"\", token: \"" + t + "\", key=" + phenomKey);
			phenom = t;
		}
		
		String r = "";
		if (prefix0 != null) r += prefix0 + " ";
		if (prefix != null) r += prefix + " ";
		r += phenom;
		if (postfix != null) r += " " + postfix;
		if (lastDescriptor != null) r += " " + lastDescriptor;
		return r;
	}
	
	private static Map<String, String> ourPrefix0;
	public static Map<String, String> getPrefix0Map() {
		if (ourPrefix0 == null) {
			ourPrefix0 = new HashMap<String, String>();
			ourPrefix0.put("Light", "Light");
			ourPrefix0.put("Heavy", "Heavy");
		}
		return ourPrefix0;
	}

	
	private static Map<String, String> ourPrefix;
	public static Map<String, String> getPrefixMap() {
		if (ourPrefix == null) {
			ourPrefix = new HashMap<String, String>();
			ourPrefix.put("Shallow", "Shallow");
			ourPrefix.put("Partial", "Partial");
			ourPrefix.put("Patches", "Patches");
			ourPrefix.put("Freezing", "Freezing");
			ourPrefix.put("Blowing", "Blowing");
			ourPrefix.put("Low Drifting", "Low Drifting");
		}
		return ourPrefix;
	}
	
	private static Map<String, String> ourPostfix;
	public static Map<String, String> getPostfixMap() {
		if (ourPostfix == null) {
			ourPostfix = new HashMap<String, String>();
			// The translation key is the singular "Shower", which is also used for a bare
			// "Showers" in the phenomenon map.
			ourPostfix.put("Showers", "Shower");
			ourPostfix.put("Drizzle", "Drizzle");
		}
		return ourPostfix;
	}
	
	private static Map<String, String> ourPhenom;
	public static Map<String, String> getPhenomMap() {
		if (ourPhenom == null) {
			ourPhenom = new HashMap<String, String>();
			ourPhenom.put("Clear", "Clear");
			ourPhenom.put("Fair", "Fair");
			ourPhenom.put("Cloudy", "Cloudy");
			// "Overcast" shares the "Cloudy" key, so both words show the same translated text.
			ourPhenom.put("Overcast", "Cloudy");
			ourPhenom.put("Rain", "Rain");
			ourPhenom.put("Sleet", "Sleet");
			ourPhenom.put("Snow", "Snow");
			ourPhenom.put("Showers", "Shower");
			ourPhenom.put("Hail", "Hail");
			ourPhenom.put("Thunderstorm", "Thunderstorm");
			ourPhenom.put("Fog", "Fog");
			ourPhenom.put("Mist", "Mist");
			ourPhenom.put("Smoke", "Smoke");
			ourPhenom.put("Sand", "Sand");
			ourPhenom.put("Haze", "Haze");
			ourPhenom.put("Spray", "Spray");
			ourPhenom.put("Drizzle", "Drizzle");
			ourPhenom.put("Snow And Thunder", "Snow And Thunder"); 
			ourPhenom.put("Thunderstorm Rain", "Rain And Thunder");
			ourPhenom.put("Thunderstorms and Rain", "Rain And Thunder");
			ourPhenom.put("Sleet Showers", "Sleet Showers");
			ourPhenom.put("Snow Showers", "Snow Showers");
			ourPhenom.put("Partly Cloudy", "Partly Cloudy");
			ourPhenom.put("Mostly Cloudy", "Mostly Cloudy");
			ourPhenom.put("Showers With Thunder", "Shower With Thunder");  
			ourPhenom.put("Rain And Thunder", "Rain And Thunder");
			ourPhenom.put("Snow Grains", "Snow Grains");
			ourPhenom.put("Ice Crystals", "Ice Crystals");
			ourPhenom.put("Ice Pellets", "Ice Pellets");
			ourPhenom.put("Small Hail", "Small Hail");
			ourPhenom.put("Unknown Precipitation", "Unknown Precipitation");
			ourPhenom.put("Volkanic Ash", "Volkanic Ash");
			ourPhenom.put("Widespread Dust Haze", "Widespread Dust Haze");
			ourPhenom.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
			ourPhenom.put("Scattered Clouds", "Scattered Clouds");
		}
		return ourPhenom;
	}

	
}
