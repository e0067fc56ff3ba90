/*
 * Joins a Moment, a Location and its LocationWeather into one view of the weather at that moment.
 * Listeners on the moment, the location and the weather each set a field of the pending
 * MomentModelDelta and call apply. apply picks the weather again and dispatches the delta. The
 * location's info sets the moment's time zone, and dispose must be called to remove the listeners.
 */
package yo.lib.model.location.moment;

import java.util.TimeZone;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;
import rs.lib.j.EventListener;
import rs.lib.j.EventWithData;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;

/**
 * A moment at a location and the weather for it: the current weather while the moment is live,
 * else the forecast point for that time (the current weather where the forecast has none).
 * Changes of the moment, the location or its weather are collected in a MomentModelDelta that
 * apply() sends through onChange.
 */
public class MomentModel {
    public final EventDispatcher onChange = new EventDispatcher();
    /**
     * Owned by this model and created with it.
     */
    public final Moment moment = new Moment();
    public final Location location;
    /**
     * Reassigned on every apply, so it follows the moment's live state and the forecast.
     */
    public Weather weather;
    private MomentModelDelta myDelta;

    private EventListener onMomentChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            requestDelta().day = true;
            apply();
        }
    };

    private EventListener onLocationChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            // Keeps the location's own delta so listeners can tell whether it became or stopped
            // being transient.
            requestDelta().location = (LocationDelta) ((EventWithData) e).data;
            // The time zone is set and the moment applied before apply, so the weather is picked
            // with the new place's offset.
            updateTimeZone();
            moment.apply();
            apply();
        }
    };

    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(EventBase e) {
            requestDelta().weather = true;
            apply();
        }
    };

    public MomentModel(Location location) {
        this.location = location;
        // Done before the listeners are added, so construction sends no event.
        updateTimeZone();
        updateWeather();
        moment.onChange.add(onMomentChange);
        location.onChange.add(onLocationChange);
        location.weather.onChange.add(onWeatherChange);
    }

    public void dispose() {
        moment.onChange.remove(onMomentChange);
        location.onChange.remove(onLocationChange);
        location.weather.onChange.remove(onWeatherChange);
    }

    public MomentModelDelta requestDelta() {
        if (myDelta == null) myDelta = new MomentModelDelta();
        return myDelta;
    }

    public void invalidateAll() {
        requestDelta().all = true;
    }

    /**
     * Does nothing when no change is pending.
     */
    public void apply() {
        if (myDelta == null) return;
        MomentModelDelta delta = myDelta;
        // Cleared before dispatch, so changes made by listeners open a new delta.
        myDelta = null;
        updateWeather();
        onChange.dispatch(new EventWithData("change", delta));
    }

    private void updateWeather() {
        weather = location.weather.current.weather;
        // A live moment always shows the current weather.
        if (moment.isLive()) return;
        WeatherPoint point = location.weather.forecast.findForecastPointForGmt(moment.getGmt());
        // Without a point for that time the current weather stays.
        if (point != null) weather = point.getWeather();
    }

    /**
     * The offset of the place's time zone now, in hours.
     */
    private void updateTimeZone() {
        LocationInfo info = location.getInfo();
        // Without info the previous time zone is kept.
        if (info == null) return;
        // Uses the zone's offset at the present instant; example: an offset of 19,800,000 ms
        // becomes 5.5 hours.
        moment.setTimeZone(TimeZone.getTimeZone(info.getTimeZone()).getOffset(System.currentTimeMillis()) / 3600000f);
    }
}
