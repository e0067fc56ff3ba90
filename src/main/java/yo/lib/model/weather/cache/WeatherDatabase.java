/*
 * Room database holding only the weather cache table; clearAllTables empties that one table with a
 * plain DELETE.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;

/**
 * The weather cache database. Room finds WeatherDatabase_Impl beside it.
 */
@Database(entities = {WeatherCacheEntity.class}, version = 1, exportSchema = false)
public abstract class WeatherDatabase extends RoomDatabase {
    public abstract WeatherDao weatherDao();

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, as Room's own queries do.
        assertNotMainThread();
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `weather`");
    }
}
