/*
 * Draws the widget's time and date, and while started redraws it at each minute boundary through a
 * Handler on the main looper. Each tick calls the owner's invalidate, which leads to bindViews,
 * then schedules itself again. stop removes the pending tick.
 */
package yo.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import rs.lib.time.TimeUtils;

import yo.app.R;

/**
 * The time and date at the widget's location. While started, the widget is redrawn at each new
 * minute.
 */
public class ClockFaceController {
    private static final long MINUTE_MS = 60 * 1000L;
    private final WidgetController myOwner;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private final Runnable myTick = new Runnable() {
        @Override
        public void run() {
            myOwner.invalidate();
            scheduleTick();
        }
    };

    public ClockFaceController(WidgetController owner) {
        myOwner = owner;
    }

    public void start() {
        scheduleTick();
    }

    public void stop() {
        myHandler.removeCallbacks(myTick);
    }

    private void scheduleTick() {
        // Delays to the next whole minute: at 12:00:45.300 the remainder is 45300 ms, so the tick
        // fires after 14700 ms.
        myHandler.postDelayed(myTick, MINUTE_MS - TimeUtils.now().getTime() % MINUTE_MS);
    }

    public void bindViews(RemoteViews views) {
        float timeZone = myOwner.widgetModel.getMomentModel().moment.getTimeZone();
        // getTimeZone is in hours: 5.5 adds 5.5 * 60 * 60000 = 19800000 ms, so a formatter set to
        // GMT then prints the location's wall clock.
        Date local = new Date(TimeUtils.now().getTime() + (long) (timeZone * 60 * MINUTE_MS));
        views.setTextViewText(R.id.time, format("HH:mm", local));
        views.setTextViewText(R.id.date, format("EEE, d MMM", local));
    }

    /**
     * A local time, read in GMT.
     */
    static String format(String pattern, Date local) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(local);
    }
}
