/*
 * A Room row of table "weather" whose primary key is (locationId, requestId, providerId). It holds
 * the weather JSON, the last error, the station and two download times, with other types mapped
 * through EntityTypeConverter. Freshness is derived from these fields: the next update is due at
 * the last successful download plus the server's maxAge and a 65 s margin, or 30 minutes when
 * maxAge was absent. The updated flag is in memory only and marks rows that still need writing.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.TypeConverters;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log;
import rs.lib.LoadError;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.ObjectUtils;

@Entity(tableName = "weather", indices = @Index(value = {"locationId", "requestId", "providerId"}, unique = true), primaryKeys = {"locationId", "requestId", "providerId"})
@TypeConverters({EntityTypeConverter.class})
public class WeatherCacheEntity implements Cloneable {
    // Margin added to the server's maxAge before an entry counts as expired.
    private static final int HTTP_CACHE_CAP_SEC = 65;
    // Delay of 1800 s used when no maxAge was parsed, which is marked by expireAgeSec -1.
    private static final int DEFAULT_UPDATE_DELAY_SEC = 30 * 60;
    private static final String MAX_AGE = "maxAge";

    // The key columns must be non-null, so each defaults to "". An empty providerId stands for no
    // provider.
    @ColumnInfo(name = "locationId")
    @NonNull
    private String locationId = "";

    @ColumnInfo(name = "requestId")
    @NonNull
    private String requestId = "";

    @ColumnInfo(name = "providerId")
    @NonNull
    private String providerId = "";

    @ColumnInfo(name = "json")
    private JSONObject json;

    // Is -1 when the headers lacked a numeric maxAge. A new entity that never received headers
    // keeps 0, so its delay is 65 s.
    @ColumnInfo(name = "expireAgeSec")
    private int expireAgeSec;

    @ColumnInfo(name = "successfulDownloadTime")
    private Date successfulDownloadTime;

    @ColumnInfo(name = "downloadTime")
    private Date downloadTime;

    @ColumnInfo(name = "error")
    private LoadError error;

    @ColumnInfo(name = "stationId")
    private String stationId;

    // Not stored, so rows loaded from the database start unflagged.
    @Ignore
    private boolean updated;

    // Marked @Ignore so Room builds rows through the no-arg constructor and setters. Code creating
    // entities directly uses this constructor, which rejects null keys.
    @Ignore
    public WeatherCacheEntity(@NonNull String locationId, @NonNull String requestId, @NonNull String providerId) {
        ObjectUtils.checkNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;

        ObjectUtils.checkNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;

        ObjectUtils.checkNotNull(providerId, "providerId can NOT be null");
        this.providerId = providerId;
    }

    public WeatherCacheEntity() {

    }

    @NonNull
    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(@NonNull String locationId) {
        ObjectUtils.checkNotNull(locationId, "locationId can NOT be null");
        this.locationId = locationId;
    }

    @NonNull
    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(@NonNull String requestId) {
        ObjectUtils.checkNotNull(requestId, "requestId can NOT be null");
        this.requestId = requestId;
    }

    @NonNull
    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(@NonNull String providerId) {
        ObjectUtils.checkNotNull(providerId, "providerId can NOT be null");
        this.providerId = providerId;
    }

    @Nullable
    public JSONObject getJson() {
        return json;
    }

    public void setJson(@NonNull JSONObject json) {
        this.json = json;
    }

    public String getStationId() {
        return stationId;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    public boolean isExpired() {
        Date nextUpdateTime = getNextUpdateTime();
        // With no successful download, the entity is always expired; otherwise it expires once the
        // current time is past the next update time.
        return nextUpdateTime == null || TimeUtils.now().getTime() > nextUpdateTime.getTime();
    }

    @Nullable
    public Date getNextUpdateTime() {
        Date successfullDownloadTime = getSuccessfulDownloadTime();
        if (successfullDownloadTime != null) {
            long limitMillis = getUpdateDelaySec(getExpireAgeSec()) * 1000;
            long lastUpdateTimeMillis = successfullDownloadTime.getTime();
            successfullDownloadTime = new Date(lastUpdateTimeMillis + limitMillis);
        }
        return successfullDownloadTime;
    }

    // For example, -1 gives 1800 and 600 gives 665.
    public static long getUpdateDelaySec(long expireAgeSec) {
        if(expireAgeSec == -1) {
            return DEFAULT_UPDATE_DELAY_SEC;
        }
        return expireAgeSec + HTTP_CACHE_CAP_SEC;
    }

    public Date getDownloadTime() {
        return downloadTime;
    }

    @Override
    public Object clone() {
        WeatherCacheEntity entity = new WeatherCacheEntity(locationId, requestId, providerId);
        try {
            if (json != null) {
                entity.json = JsonUtil.copy(json);
            }
            entity.setDownloadTime(downloadTime);
            entity.setSuccessfulDownloadTime(successfulDownloadTime);
            entity.setExpireAgeSec(expireAgeSec);
            entity.setError(error);
            entity.setStationId(stationId);
        } catch (JSONException e) {
            Log.exception(e);
        }
        return entity;
    }

    @Override
    public String toString() {
        return super.toString() + String.format(": location=%s, request=%s, provider=%s, hasJson=%b", locationId, requestId, providerId, json != null);
    }

    public int getExpireAgeSec() {
        return expireAgeSec;
    }

    public void setExpireAgeSec(int expireAgeSec) {
        this.expireAgeSec = expireAgeSec;
    }

    @Nullable
    public LoadError getError() {
        return error;
    }
    public void setError(LoadError error) {
        this.error = error;
    }

    public Date getSuccessfulDownloadTime() {
        return successfulDownloadTime;
    }
    public void setSuccessfulDownloadTime(Date time) {
        successfulDownloadTime = time;
    }

    public void setDownloadTime(Date downloadTime) {
        this.downloadTime = downloadTime;
    }

    // A missing or non-numeric maxAge makes parseInt throw, and the age becomes -1, which selects
    // the 30-minute default.
    public void setExpireAgeSec(JSONObject headers) {
        int result = -1;
        try {
            result = Integer.parseInt(JsonUtil.getAttribute(headers, MAX_AGE));
        } catch (NumberFormatException e) {
            Log.warning("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing");
            Log.info("requestNode...\n" + json);
        }
        setExpireAgeSec(result);
    }

    @Nullable
    public String getNormalizedProviderId() {
        // Reverses the null-to-"" mapping, so cache keys built from a stored entity match those
        // built from a null provider.
        return "".equals(providerId) ? null : providerId;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

}
