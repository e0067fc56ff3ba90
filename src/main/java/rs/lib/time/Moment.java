/*
 * Models the shown instant as either live, following the corrected clock plus the zone offset, or
 * a fixed local time in milliseconds. Setters only record a change and mark it pending; apply()
 * then sends one change event. This lets a caller set the zone and the time together and notify
 * once. assign() copies another moment and notifies at once.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;

/**
 * The moment shown for a location: live (now) or a chosen local time or day. Local times are
 * Dates whose GMT fields read the location's wall clock; the time zone (hours from GMT) maps them
 * to real time. Changes are collected and sent through onChange by apply().
 */
public class Moment {
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    public EventDispatcher onChange = new EventDispatcher();
    private float myTimeZone = 0;
    private boolean myIsLive = true;
    private long myLocalTimeMs;
    private String myDayPart;
    private boolean myIsInvalid = false;

    public float getTimeZone() {
        return myTimeZone;
    }

    public void setTimeZone(float hours) {
        // Float hours allow half-hour zones. An equal value is not a change and leaves the pending
        // flag alone.
        if (myTimeZone == hours) return;
        myTimeZone = hours;
        myIsInvalid = true;
    }

    public boolean isLive() {
        return myIsLive;
    }

    public void setLive() {
        myIsLive = true;
        myDayPart = null;
        myIsInvalid = true;
    }

    public long getLocalTimeMs() {
        // Live time is recomputed on every call; with zone 3.0, a now of 09:00 GMT reads as 12:00
        // local.
        if (myIsLive) return TimeUtils.now().getTime() + (long) (myTimeZone * HOUR_MS);
        return myLocalTimeMs;
    }

    public Date getLocalTime() {
        return new Date(getLocalTimeMs());
    }

    /**
     * The real time of the moment.
     */
    public Date getGmt() {
        // Reverses the local shift: local 12:00 at zone 5.5 gives 06:30 GMT.
        return new Date(getLocalTimeMs() - (long) (myTimeZone * HOUR_MS));
    }

    public void setLocalTime(Date localTime) {
        myIsLive = false;
        myLocalTimeMs = localTime.getTime();
        myDayPart = null;
        myIsInvalid = true;
    }

    /**
     * Chooses a whole day: the moment goes to its noon and the day part becomes "day".
     */
    public void setLocalDay(Date localDay) {
        myIsLive = false;
        // floorDiv rounds toward negative infinity, so negative times also land on their own day;
        // local 17:40 becomes 12:00 of the same day.
        myLocalTimeMs = Math.floorDiv(localDay.getTime(), DAY_MS) * DAY_MS + 12 * HOUR_MS;
        myDayPart = "day";
        myIsInvalid = true;
    }

    /**
     * "day" when a whole day is chosen, else null.
     */
    public String getDayPart() {
        return myDayPart;
    }

    /**
     * Takes the state of m and applies it.
     */
    public void assign(Moment m) {
        // Fields are copied directly, bypassing the setters, so a change is marked and sent even
        // when nothing differs.
        myTimeZone = m.myTimeZone;
        myIsLive = m.myIsLive;
        myLocalTimeMs = m.myLocalTimeMs;
        myDayPart = m.myDayPart;
        myIsInvalid = true;
        apply();
    }

    public void apply() {
        // With no pending change, apply() sends nothing.
        if (!myIsInvalid) return;
        // The flag is cleared before the dispatch, so a listener that calls apply() again does not
        // resend.
        myIsInvalid = false;
        onChange.dispatch(new EventBase("change"));
    }
}
