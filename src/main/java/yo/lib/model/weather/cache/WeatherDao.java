/*
 * Room data access for the "weather" table: it reads all rows or one matching row, and writes or
 * deletes rows by their primary key.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface WeatherDao {
    @Query("SELECT * FROM weather")
    List<WeatherCacheEntity> getAll();

    /**
     * LIKE makes any % or _ in the arguments act as wildcards.
     */
    @Query("SELECT * FROM weather WHERE locationId LIKE :locationId AND requestId LIKE :requestId AND providerId LIKE :providerId LIMIT 1")
    WeatherCacheEntity getEntity(String locationId, String requestId, String providerId);

    /**
     * REPLACE overwrites a row with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(WeatherCacheEntity... entities);

    @Delete
    void deleteAll(WeatherCacheEntity... entity);
}
