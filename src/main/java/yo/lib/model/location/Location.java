/*
 * Keeps one place's id, the id it resolves to through LocationManager and the LocationInfo that
 * resolved id names, and drives its LocationWeather from them. setLocationId and every manager
 * change go through switchWeather. switchWeather moves the info listener to the new info, lets the
 * weather switch and apply, then dispatches a LocationDelta on onChange. Info changes are passed
 * straight on to the weather. dispose must be called to unhook from the manager and the info.
 * isNightAtGmt computes the sun's altitude from the info's coordinates.
 */
package yo.lib.model.location;

import java.util.Date;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.util.ObjectUtils;
import rs.lib.w.ThreadController;
import rs.lib.w.ThreadControllers;

import yo.lib.model.location.weather.LocationWeather;

/**
 * A place shown by the app or a widget, given by an id that may be ID_HOME. Its weather follows
 * the resolved id and the place's info. Built and used on one Looper thread.
 */
public class Location {
    /**
     * Not a place id of its own; LocationManager.resolveId maps it to the home place or the
     * geolocated place.
     */
    public static final String ID_HOME = "#home";
    /**
     * A label for logs.
     */
    public String name;
    /**
     * Created in the constructor with this location and disposed with it.
     */
    public LocationWeather weather;
    /**
     * Sends an EventWithData with a LocationDelta after each switch.
     */
    public EventDispatcher onChange = new EventDispatcher();
    /**
     * Shared with other Locations; its onChange triggers switchWeather here, so dispose must
     * remove the listener.
     */
    private final LocationManager myManager;
    /**
     * Taken from ThreadControllers.get() on the constructing thread; ForecastWeather posts its
     * callbacks to it.
     */
    private final ThreadController myThreadController;
    /**
     * The id as given, possibly ID_HOME; null until setLocationId is first called.
     */
    private String myId;
    /**
     * myId after resolveId: ID_HOME becomes the home or geolocated place, and other ids are only
     * normalized.
     */
    private String myResolvedId;
    /**
     * The collection's entry for myResolvedId, or null, which makes the location transient.
     */
    private LocationInfo myInfo;
    private boolean myIsDisposed = false;

    /**
     * Hooked only to the current myInfo; forwards the LocationInfoDelta to the weather and applies
     * it at once.
     */
    private EventListener onInfoChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            weather.onLocationInfoChange((LocationInfoDelta) ((EventWithData) e).data);
            weather.apply();
        }
    };

    private EventListener onManagerChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            // home or geolocation may now resolve differently, or its providers changed
            if (myId != null) switchWeather();
        }
    };

    public Location(LocationManager manager, String name) {
        myManager = manager;
        this.name = name;
        myThreadController = ThreadControllers.get();
        weather = new LocationWeather(this);
        // Held for the object's lifetime; dispose removes it so the manager stops calling this
        // location.
        manager.onChange.add(onManagerChange);
    }

    public void dispose() {
        // Set first, so ForecastWeather's cache listener, which checks isDisposed, stops posting
        // work.
        myIsDisposed = true;
        myManager.onChange.remove(onManagerChange);
        if (myInfo != null) myInfo.onChange.remove(onInfoChange);
        weather.dispose();
    }

    /**
     * The id may change in place, for a widget that switches its location.
     */
    public void setLocationId(String id) {
        // An equal id, null to null included, returns without a switch, so no onChange event
        // follows.
        if (ObjectUtils.equal(myId, id)) return;
        myId = id;
        switchWeather();
    }

    private void switchWeather() {
        // Read before myInfo is replaced, so the delta compares the old and the new transient
        // state.
        boolean wasTransient = isTransient();
        // The old info loses the listener before the swap, so its later changes no longer reach
        // this weather.
        if (myInfo != null) myInfo.onChange.remove(onInfoChange);
        // A null myId resolves to null and finds no info, which leaves the location transient.
        myResolvedId = myManager.resolveId(myId);
        myInfo = LocationInfoCollection.geti().get(myResolvedId);
        if (myInfo != null) myInfo.onChange.add(onInfoChange);
        // onLocationSwitch runs before apply, so the weather is re-targeted before its changes are
        // sent.
        weather.onLocationSwitch();
        weather.apply();
        LocationDelta delta = new LocationDelta();
        // Example: going from an unknown id to a known one gives true; switching between two known
        // places gives false.
        delta.transientLocation = wasTransient != isTransient();
        onChange.dispatch(new EventWithData("change", delta));
    }

    public String getLocationId() {
        return myId;
    }

    public String getResolvedId() {
        return myResolvedId;
    }

    /**
     * Null while the id is not a known place.
     */
    public LocationInfo getInfo() {
        return myInfo;
    }

    /**
     * A location is transient until its id resolves to a known place.
     */
    public boolean isTransient() {
        return myInfo == null;
    }

    public String getCurrentProviderId() {
        // Passes myId, not the resolved id, so resolveProviderId can recognise ID_HOME under
        // geolocation and use the geolocation choices.
        return myManager.resolveProviderId(myId, "current");
    }

    public String getForecastProviderId() {
        return myManager.resolveProviderId(myId, "forecast");
    }

    public LocationManager getLocationManager() {
        return myManager;
    }

    public ThreadController getThreadController() {
        return myThreadController;
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    /**
     * True when the sun is below the horizon (refraction included) at this place at the given
     * instant. Solar position after the Astronomical Almanac's low-precision formula.
     */
    public boolean isNightAtGmt(Date gmt) {
        // Without coordinates the place always counts as day.
        if (myInfo == null) return false;
        // d is the instant as fractional days counted from the epoch fixed by the constant.
        double d = gmt.getTime() / 86400000.0 - 10957.5;
        // g is the sun's mean anomaly, l below its ecliptic longitude with two correction terms,
        // and e the obliquity, all in radians.
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double l = Math.toRadians(280.459 + 0.98564736 * d + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double declination = Math.asin(Math.sin(e) * Math.sin(l));
        double rightAscension = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l));
        // Local hour angle: the sidereal angle plus the longitude, taken as positive eastward,
        // minus the right ascension.
        double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * d + myInfo.getLongitude()) - rightAscension;
        double latitude = Math.toRadians(myInfo.getLatitude());
        double altitude = Math.asin(Math.sin(latitude) * Math.sin(declination) + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle));
        // An altitude exactly at -0.833 degrees still counts as day.
        return Math.toDegrees(altitude) < -0.833;
    }
}
