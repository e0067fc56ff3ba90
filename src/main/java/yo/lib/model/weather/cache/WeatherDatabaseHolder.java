/*
 * Opens the weather cache database lazily and offers synchronized wrappers over WeatherDao that
 * log errors and swallow them. init creates a single instance, and geti returns it. Each data
 * method first calls initializeDatabase. That method reopens the database if its file has
 * disappeared, and deletes an older-format file once, based on a version number kept in shared
 * preferences. When Log.DEBUG is false the file lives in the app cache directory; otherwise it
 * uses the plain database name.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import rs.lib.Log;

public class WeatherDatabaseHolder {
	public static final String LOG_TAG = "WeatherDatabaseHolder";

	/**
	 * Null until the first initializeDatabase call; it is replaced whenever the database has to be
	 * reopened.
	 */
	@Nullable
	private WeatherDatabase myDatabase;
	private final Context myContext;
	private static WeatherDatabaseHolder ourInstance;
	public static final int VERSION = 1;
	private static final String PREF_WEATHER_CACHE_VERSION = "pref_weather_cache_version";

	private WeatherDatabaseHolder(Context context) {
		log("init");
		myContext = context;
	}

	@MainThread
	public static void init(Context context) {
		// Later calls keep the first instance and ignore the context they pass.
		if (ourInstance != null) {
			// nothing to do
			return;
		}
		ourInstance = new WeatherDatabaseHolder(context);
	}

	/**
	 * Returns null until init has been called.
	 */
	public static WeatherDatabaseHolder geti() {
		return ourInstance;
	}

	@Nullable
	public synchronized List<WeatherCacheEntity>getAll() {
		initializeDatabase();
		WeatherDao weatherDao = myDatabase.weatherDao();
		List<WeatherCacheEntity> all;
		// Any exception from the query is logged and turned into a null result, so callers get
		// null instead of an exception.
		try {
			all = weatherDao.getAll();
		} catch (Exception e) {
			Log.log("getAll: error", e);
			all = null;
		}
		return all;
	}

	public synchronized void insertAll(WeatherCacheEntity... entities) {
		initializeDatabase();
		WeatherDao weatherDao = myDatabase.weatherDao();
		try {
			weatherDao.insertAll(entities);
		} catch (Exception e) {
			Log.log("insertAll: error", e);
		}
	}

	public synchronized void deleteAll(WeatherCacheEntity... entities) {
		initializeDatabase();
		WeatherDao weatherDao = myDatabase.weatherDao();
		try {
			weatherDao.deleteAll(entities);
		} catch (Exception e) {
			Log.log("deleteAll: error", e);
		}
	}

	@Nullable
	public synchronized WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
		initializeDatabase();
		WeatherDao weatherDao = myDatabase.weatherDao();
		WeatherCacheEntity cacheEntity;
		try {
			cacheEntity = weatherDao.getEntity(locationId, requestId, providerId);
		} catch (Exception e) {
			Log.log("getEntity: error", e);
			cacheEntity = null;
		}
		return cacheEntity;
	}

	public void initializeDatabase() {
		if (myDatabase != null) {
			// The app cache directory can be cleared while the app runs. An open handle whose file
			// no longer exists is therefore closed, and a fresh database is built below.
			if (useCacheFolder() && !getDatabaseCacheFile().exists()) {
				log("initializeDatabase: database file missing!");
				myDatabase.close();
			} else {
				return;
			}
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
		int version = preferences.getInt(PREF_WEATHER_CACHE_VERSION, 0);
		// Example: on a first run the stored value reads as the default 0; since 0 < VERSION 1,
		// any existing file is deleted and 1 is stored. Later runs read 1 and skip the delete.
		if (version < VERSION) {
			deleteDatabase();
			preferences.edit().putInt(PREF_WEATHER_CACHE_VERSION, VERSION).commit();
		}
		long timeMs = System.currentTimeMillis();
		String databaseName = getDatabaseName();
		log("initializeDatabase: %s ...", databaseName);
		myDatabase = Room.databaseBuilder(myContext, WeatherDatabase.class, databaseName).build();
		Log.log(LOG_TAG, "initializeDatabase: finished in time %d ms", (System.currentTimeMillis() - timeMs));
	}

	private void deleteDatabase() {
		log("deleteDatabase");
		if (useCacheFolder()) {
			File file = getDatabaseCacheFile();
			file.delete();
		} else {
			myContext.deleteDatabase(getDatabaseName());
		}
	}

	private String getDatabaseName() {
		return useCacheFolder() ? getDatabaseCacheFile().getAbsolutePath() : "weather.db";
	}

	private File getDatabaseCacheFile() {
		return new File(myContext.getCacheDir(), "weather.db");
	}

	private void log(String format, Object... args) {
	}

	/**
	 * When Log.DEBUG is true the database uses the plain name weather.db, in place of the absolute
	 * path of the cache-folder file.
	 */
	private static boolean useCacheFolder() {
		return !Log.DEBUG;
	}

}
