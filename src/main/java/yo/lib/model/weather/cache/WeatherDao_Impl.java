/*
 * Maps WeatherCacheEntity objects to and from rows of the weather table in a RoomDatabase. The
 * constructor builds two statement adapters. One inserts or replaces all nine columns; the other
 * deletes by the three key columns. insertAll and deleteAll run these adapters inside a
 * transaction on the shared database. getAll and getEntity run SELECT queries, look up each column
 * index by name and copy every row into a new entity. The json, time and error fields pass through
 * EntityTypeConverter in both directions, so writes and reads use the same text forms.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class WeatherDao_Impl implements WeatherDao {
  private final RoomDatabase __db;
  /**
   * Holds the INSERT OR REPLACE statement, so a row whose locationId, requestId and providerId
   * match an existing row replaces it instead of failing on the primary key.
   */
  private final EntityInsertionAdapter __insertionAdapterOfWeatherCacheEntity;
  /**
   * Deletes only the row that matches all three key columns of the entity; the entity's other
   * fields play no part in the delete.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfWeatherCacheEntity;

  public WeatherDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWeatherCacheEntity = new EntityInsertionAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `weather`(`locationId`,`requestId`,`providerId`,`json`,`successfulDownloadTime`,`downloadTime`,`expireAgeSec`,`error`,`stationId`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProviderId());
        }
        final String _tmp;
        // Converted fields are stored as text; when the converter returns null, column 4 is
        // written as SQL NULL.
        _tmp = EntityTypeConverter.jsonToString(value.getJson());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = EntityTypeConverter.downloadTimeToString(value.getSuccessfulDownloadTime());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = EntityTypeConverter.downloadTimeToString(value.getDownloadTime());
        if (_tmp_2 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_2);
        }
        // expireAgeSec is bound as a number without a null check, which fits its NOT NULL column.
        stmt.bindLong(7, value.getExpireAgeSec());
        final String _tmp_3;
        _tmp_3 = EntityTypeConverter.errorToString(value.getError());
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        if (value.getStationId() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStationId());
        }
      }
    };
    this.__deletionAdapterOfWeatherCacheEntity = new EntityDeletionOrUpdateAdapter<WeatherCacheEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `weather` WHERE `locationId` = ? AND `requestId` = ? AND `providerId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherCacheEntity value) {
        if (value.getLocationId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLocationId());
        }
        if (value.getRequestId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRequestId());
        }
        if (value.getProviderId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getProviderId());
        }
      }
    };
  }

  @Override
  public void insertAll(WeatherCacheEntity... entities) {
    // The whole batch is written in one transaction. setTransactionSuccessful is reached only when
    // every insert has succeeded, so an exception part way through makes endTransaction roll back
    // the entities already written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherCacheEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(WeatherCacheEntity... entities) {
    __db.beginTransaction();
    try {
      // Runs the delete once for each entity; an entity with no matching row changes nothing, and
      // the returned count is not used.
      __deletionAdapterOfWeatherCacheEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<WeatherCacheEntity> getAll() {
    final String _sql = "SELECT * FROM weather";
    // Takes a pooled query object with no arguments. It is released in the finally block after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column, so a schema mismatch fails here instead of producing wrong
      // data.
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfProviderId = _cursor.getColumnIndexOrThrow("providerId");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      // Presized to the row count; an empty table gives an empty list, not null.
      final List<WeatherCacheEntity> _result = new ArrayList<WeatherCacheEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final WeatherCacheEntity _item;
        _item = new WeatherCacheEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _item.setLocationId(_tmpLocationId);
        final String _tmpRequestId;
        _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        _item.setRequestId(_tmpRequestId);
        final String _tmpProviderId;
        _tmpProviderId = _cursor.getString(_cursorIndexOfProviderId);
        _item.setProviderId(_tmpProviderId);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfJson);
        _item.setJson(EntityTypeConverter.jsonFromString(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        _item.setSuccessfulDownloadTime(EntityTypeConverter.downloadTimeFromString(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfDownloadTime);
        _item.setDownloadTime(EntityTypeConverter.downloadTimeFromString(_tmp_2));
        final int _tmpExpireAgeSec;
        _tmpExpireAgeSec = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _item.setExpireAgeSec(_tmpExpireAgeSec);
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfError);
        // The error column is decoded with fromString, the counterpart of the errorToString used
        // when writing.
        _item.setError(EntityTypeConverter.fromString(_tmp_3));
        final String _tmpStationId;
        _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
        _item.setStationId(_tmpStationId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released on every path, including when a converter
      // throws while a row is being read.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId) {
    // Compares each of the three key columns with LIKE and keeps at most one row.
    final String _sql = "SELECT * FROM weather WHERE locationId LIKE ? AND requestId LIKE ? AND providerId LIKE ? LIMIT 1";
    // Three arguments, bound in the order locationId, requestId, providerId; a null argument is
    // bound as NULL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (locationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, locationId);
    }
    _argIndex = 2;
    if (requestId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, requestId);
    }
    _argIndex = 3;
    if (providerId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, providerId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfLocationId = _cursor.getColumnIndexOrThrow("locationId");
      final int _cursorIndexOfRequestId = _cursor.getColumnIndexOrThrow("requestId");
      final int _cursorIndexOfProviderId = _cursor.getColumnIndexOrThrow("providerId");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final int _cursorIndexOfSuccessfulDownloadTime = _cursor.getColumnIndexOrThrow("successfulDownloadTime");
      final int _cursorIndexOfDownloadTime = _cursor.getColumnIndexOrThrow("downloadTime");
      final int _cursorIndexOfExpireAgeSec = _cursor.getColumnIndexOrThrow("expireAgeSec");
      final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
      final int _cursorIndexOfStationId = _cursor.getColumnIndexOrThrow("stationId");
      final WeatherCacheEntity _result;
      // When no row matches, moveToFirst returns false and the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new WeatherCacheEntity();
        final String _tmpLocationId;
        _tmpLocationId = _cursor.getString(_cursorIndexOfLocationId);
        _result.setLocationId(_tmpLocationId);
        final String _tmpRequestId;
        _tmpRequestId = _cursor.getString(_cursorIndexOfRequestId);
        _result.setRequestId(_tmpRequestId);
        final String _tmpProviderId;
        _tmpProviderId = _cursor.getString(_cursorIndexOfProviderId);
        _result.setProviderId(_tmpProviderId);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfJson);
        _result.setJson(EntityTypeConverter.jsonFromString(_tmp));
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfSuccessfulDownloadTime);
        _result.setSuccessfulDownloadTime(EntityTypeConverter.downloadTimeFromString(_tmp_1));
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfDownloadTime);
        _result.setDownloadTime(EntityTypeConverter.downloadTimeFromString(_tmp_2));
        final int _tmpExpireAgeSec;
        _tmpExpireAgeSec = _cursor.getInt(_cursorIndexOfExpireAgeSec);
        _result.setExpireAgeSec(_tmpExpireAgeSec);
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfError);
        _result.setError(EntityTypeConverter.fromString(_tmp_3));
        final String _tmpStationId;
        _tmpStationId = _cursor.getString(_cursorIndexOfStationId);
        _result.setStationId(_tmpStationId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
