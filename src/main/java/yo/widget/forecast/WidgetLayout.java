/*
 * Keeps a widget's drawing parameters, set through setters: config, size in px, wide flag,
 * selected day and an optional buttons cell. createRemoteViews turns them into a fresh RemoteViews
 * on each call. All day and time arithmetic works in "local ms", which is GMT milliseconds shifted
 * by the moment's time-zone offset. Integer division by a day or by three hours then lands on
 * local midnights and 3-hour marks, and weather lookups and night checks shift back to GMT. Clicks
 * get PendingIntents from the two injected factories: day cells by index, time cells with -1.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import rs.lib.locale.Localization;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.model.Weather;
import yo.widget.remote.RemoteViewsUtil;

/**
 * Builds the forecast widget's RemoteViews for a width in px: the live-day cell (the current
 * weather), one cell a following day, an optional buttons cell and, when the widget is wide, a row
 * of 3-hour time cells for the selected day. Days and times are the location's local ones.
 */
public class WidgetLayout {
    public static final int DEFAULT_COLOR = 0x263238;
    private static final long HOUR_MS = 60 * 60 * 1000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    public interface PendingIntentFactory {
        PendingIntent createPendingIntent(int ID, boolean isActivity, LocationInfo info, Date date);
    }

    public interface ButtonClickListener {
        void onUpdateViews(RemoteViews views);
    }

    public static class LayoutConfig {
        public String styleId;
        public boolean showBackground;
        public int textColor;
        public int secondaryTextColor;
        /**
         * ARGB: the whole value is applied as the background's colour filter, and its top byte as
         * its alpha.
         */
        public int backgroundColor;
        public int layoutId;
        public int liveDayCellLayoutId;
        public int dayCellLayoutId;
        public int timeCellLayoutId;
        public boolean showTimeCells;
    }

    private final Context myContext;
    private final Location myLocation;
    private final Moment myMoment;
    private LayoutConfig myConfig;
    private final PendingIntentFactory myDayIntentFactory;
    private final CellLayout.PendingIntentCreator myTimeIntentCreator;
    private int myWidth;
    private int myHeight;
    private boolean myIsWide;
    private int myButtonsCellLayoutId;
    private ButtonClickListener myButtonClickListener;
    /**
     * A day offset from today. Day cell i is drawn chosen when i equals it, which never holds for
     * 0, since the live cell's state follows the moment instead.
     */
    private int mySelectedDay;

    public WidgetLayout(Context context, Location location, Moment moment, LayoutConfig config, PendingIntentFactory dayIntentFactory, CellLayout.PendingIntentCreator timeIntentCreator) {
        myContext = context;
        myLocation = location;
        myMoment = moment;
        myConfig = config;
        myDayIntentFactory = dayIntentFactory;
        myTimeIntentCreator = timeIntentCreator;
    }

    public RemoteViews createRemoteViews() {
        RemoteViews views = new RemoteViews(myContext.getPackageName(), myConfig.layoutId);
        if (myConfig.showBackground) {
            RemoteViewsUtil.setColorFilter(views, R.id.widget_background, myConfig.backgroundColor);
            // The unsigned shift isolates the top byte: 0x80263238 gives 128.
            RemoteViewsUtil.setAlpha(views, R.id.widget_background, myConfig.backgroundColor >>> 24);
        } else {
            views.setViewVisibility(R.id.widget_background, View.GONE);
        }
        LocationInfo info = myLocation.getInfo();
        // With no location info the result holds only the background, with no cells.
        if (info == null) return views;
        // a home screen re-applies views of the same layout onto the shown ones
        views.removeAllViews(R.id.day_cells);
        views.removeAllViews(R.id.time_cells);
        ForecastWeather forecast = myLocation.weather.forecast;
        // getTimeZone is in hours and may be fractional; 5.5 gives 19,800,000 ms.
        long offset = (long) (myMoment.getTimeZone() * HOUR_MS);
        long now = TimeUtils.now().getTime();
        // Today's local midnight in local ms. With offset +2 h and 23:30 GMT, the local time is
        // 01:30 on the next day, so today is that next day at 00:00.
        long today = (now + offset) / DAY_MS * DAY_MS;
        // At least one cell, even when the width is 0 (its value before setWidth) or narrower than
        // one cell.
        int cells = Math.max(1, myWidth / myContext.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width));

        // The buttons cell takes one slot from the days: with 5 cells the row holds the live cell,
        // days 1 to 3 and the buttons. The live cell is always added, so with 1 cell and buttons
        // the row holds two.
        int dayCount = myButtonsCellLayoutId != 0 ? cells - 1 : cells;
        // Index 0 with a null date stands for the live day.
        PendingIntent live = myDayIntentFactory.createPendingIntent(0, false, info, null);
        views.addView(R.id.day_cells, CellLayout.create(myContext, myConfig, myConfig.liveDayCellLayoutId, Localization.get("Now"),
                myLocation.weather.current.weather, myLocation.isNightAtGmt(new Date(now)), myMoment.isLive(), live));
        for (int i = 1; i < dayCount; i++) {
            // Local noon i days after today. Its weather is looked up at the matching GMT instant,
            // found by subtracting the offset again.
            Date noon = new Date(today + i * DAY_MS + 12 * HOUR_MS);
            Weather w = ForecastWeatherUtil.findWeatherAt(forecast, new Date(noon.getTime() - offset));
            PendingIntent click = myDayIntentFactory.createPendingIntent(i, false, info, noon);
            // "EEE" gives the weekday, formatted in GMT so that the local ms read as the
            // location's calendar.
            views.addView(R.id.day_cells, CellLayout.create(myContext, myConfig, myConfig.dayCellLayoutId, format("EEE", noon),
                    w, false, i == mySelectedDay, click));
        }
        if (myButtonsCellLayoutId != 0) {
            RemoteViews buttons = new RemoteViews(myContext.getPackageName(), myButtonsCellLayoutId);
            if (myButtonClickListener != null) myButtonClickListener.onUpdateViews(buttons);
            views.addView(R.id.day_cells, buttons);
        }

        // Visibility is set in both branches, because these views may be applied onto a shown
        // widget that had the row in the other state.
        if (!myIsWide || !myConfig.showTimeCells) {
            views.setViewVisibility(R.id.time_cells, View.GONE);
            return views;
        }
        views.setViewVisibility(R.id.time_cells, View.VISIBLE);
        // today from the next 3-hour mark, another day from 06:00
        long time = mySelectedDay == 0 ? ((now + offset) / (3 * HOUR_MS) + 1) * 3 * HOUR_MS : today + mySelectedDay * DAY_MS + 6 * HOUR_MS;
        // The time row uses the full cell count, not dayCount, one cell every 3 hours. Starting at
        // 06:00 with 5 cells gives 06, 09, 12, 15 and 18.
        for (int i = 0; i < cells; i++, time += 3 * HOUR_MS) {
            Date local = new Date(time);
            Date gmt = new Date(time - offset);
            // A time cell is chosen only when the moment is not live and its local ms equal this
            // exact 3-hour mark.
            boolean chosen = !myMoment.isLive() && myMoment.getLocalTimeMs() == time;
            PendingIntent click = myTimeIntentCreator.createPendingIntent(-1, false, info, local);
            views.addView(R.id.time_cells, CellLayout.create(myContext, myConfig, myConfig.timeCellLayoutId, format("HH:mm", local),
                    ForecastWeatherUtil.findWeatherAt(forecast, gmt), myLocation.isNightAtGmt(gmt), chosen, click));
        }
        return views;
    }

    /**
     * A local time, read in GMT.
     */
    private static String format(String pattern, Date local) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // GMT makes the shifted ms print as the location's wall clock: local ms for 12:00 print
        // "12:00" whatever the device zone is.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(local);
    }

    public LayoutConfig getConfig() {
        return myConfig;
    }

    public void setConfig(LayoutConfig config) {
        myConfig = config;
    }

    public int getWidth() {
        return myWidth;
    }

    public void setWidth(int width) {
        myWidth = width;
    }

    public int getHeight() {
        return myHeight;
    }

    public void setHeight(int height) {
        myHeight = height;
    }

    /**
     * Together with config.showTimeCells, decides whether the time row is shown.
     */
    public void setWide(boolean wide) {
        myIsWide = wide;
    }

    /**
     * 0 for no buttons cell.
     */
    public void setButtonsCellLayout(int layoutId) {
        // A nonzero value also takes one slot from the day cells.
        myButtonsCellLayoutId = layoutId;
    }

    /**
     * The listener fills the buttons cell on every build; with null the cell stays as its layout
     * inflates it.
     */
    public void setButtonClickListener(ButtonClickListener listener) {
        myButtonClickListener = listener;
    }

    public void setSelectedDay(int day) {
        mySelectedDay = day;
    }
}
