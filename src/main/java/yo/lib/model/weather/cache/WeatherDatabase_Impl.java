/*
 * Defines the schema and open behavior of the weather database and hands out its single DAO.
 * createOpenHelper wraps a delegate for schema version 1 in a RoomOpenHelper. The delegate creates
 * the weather table and its index, stores an identity hash, drops the table when asked, runs any
 * registered callbacks, and checks the live table against the expected columns. The resulting
 * configuration goes to the configured SQLite open helper factory. weatherDao builds its
 * WeatherDao_Impl once and reuses it afterwards.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class WeatherDatabase_Impl extends WeatherDatabase {
  /**
   * volatile, so the unlocked read in weatherDao sees a fully built instance once another thread
   * has set it.
   */
  private volatile WeatherDao _weatherDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is the triple locationId, requestId, providerId. The DAO's INSERT OR
        // REPLACE relies on this key to replace a row rather than add a duplicate.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `weather` (`locationId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `providerId` TEXT NOT NULL, `json` TEXT, `successfulDownloadTime` TEXT, `downloadTime` TEXT, `expireAgeSec` INTEGER NOT NULL, `error` TEXT, `stationId` TEXT, PRIMARY KEY(`locationId`, `requestId`, `providerId`))");
        _db.execSQL("CREATE UNIQUE INDEX `index_weather_locationId_requestId_providerId` ON `weather` (`locationId`, `requestId`, `providerId`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the same hash string that is passed to RoomOpenHelper below, which compares the
        // stored value against it when the database opens. A schema change must update both.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a877a3bdcb5f7847cb31d2f27b483149\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `weather`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the opened database and starts invalidation tracking before any user callbacks
        // run, so those callbacks see a database that is ready to use.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column holds its name, type, not-null flag and primary key position. Positions 1 to
        // 3 give the key order, and 0 means the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsWeather = new HashMap<String, TableInfo.Column>(9);
        _columnsWeather.put("locationId", new TableInfo.Column("locationId", "TEXT", true, 1));
        _columnsWeather.put("requestId", new TableInfo.Column("requestId", "TEXT", true, 2));
        _columnsWeather.put("providerId", new TableInfo.Column("providerId", "TEXT", true, 3));
        _columnsWeather.put("json", new TableInfo.Column("json", "TEXT", false, 0));
        _columnsWeather.put("successfulDownloadTime", new TableInfo.Column("successfulDownloadTime", "TEXT", false, 0));
        _columnsWeather.put("downloadTime", new TableInfo.Column("downloadTime", "TEXT", false, 0));
        _columnsWeather.put("expireAgeSec", new TableInfo.Column("expireAgeSec", "INTEGER", true, 0));
        _columnsWeather.put("error", new TableInfo.Column("error", "TEXT", false, 0));
        _columnsWeather.put("stationId", new TableInfo.Column("stationId", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeather = new HashSet<TableInfo.ForeignKey>(0);
        final TableInfo _infoWeather = new TableInfo("weather", _columnsWeather, _foreignKeysWeather);
        final TableInfo _existingWeather = TableInfo.read(_db, "weather");
        // Any difference, such as a changed type, changed nullability or a missing column, stops
        // the open with both table descriptions in the message.
        if (! _infoWeather.equals(_existingWeather)) {
          throw new IllegalStateException("Migration didn't properly handle weather(yo.lib.model.weather.cache.WeatherCacheEntity).\n"
                  + " Expected:\n" + _infoWeather + "\n"
                  + " Found:\n" + _existingWeather);
        }
      }
    }, "a877a3bdcb5f7847cb31d2f27b483149");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the weather table is tracked for change notifications.
    return new InvalidationTracker(this, "weather");
  }

  @Override
  public WeatherDao weatherDao() {
    // Double-checked: once the DAO exists, the fast path skips the lock. The second check inside
    // the lock stops two threads from both creating one.
    if (_weatherDao != null) {
      return _weatherDao;
    } else {
      synchronized(this) {
        if(_weatherDao == null) {
          _weatherDao = new WeatherDao_Impl(this);
        }
        return _weatherDao;
      }
    }
  }
}
