/*
 * Schedules a repeating callback through an Android Handler bound to the starting thread's Looper.
 * start() resets the count and posts the first tick, each tick reposts itself until the repeat
 * limit, and stop() removes the pending post. A null myHandler marks a stopped timer.
 */
package rs.lib.util;

import android.os.Handler;
import android.os.Looper;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;

/**
 * Dispatches tickSignal every period ms after start(), repeatCount times (0 means until stop()).
 * Ticks arrive on the thread that called start(), which must have a Looper.
 */
public class DelayTimer {
    public EventDispatcher tickSignal = new EventDispatcher();
    public String name;
    private long myPeriod;
    private int myRepeatCount;
    private int myTickCount;
    private Handler myHandler;

    private final Runnable myTick = new Runnable() {
        public void run() {
            myTickCount++;
            // With repeatCount 3 the ticks count 1, 2 and 3; at the third, 3 < 3 is false and
            // reposting stops.
            if (myRepeatCount == 0 || myTickCount < myRepeatCount) {
                myHandler.postDelayed(this, myPeriod);
            } else {
                // The handler is cleared before the dispatch, so a listener may call start() again
                // for a fresh run.
                myHandler = null;
            }
            // Dispatching after rescheduling keeps the interval from growing by the time listeners
            // take.
            tickSignal.dispatch(new EventBase("tick"));
        }
    };

    public DelayTimer(long period) {
        this(period, 0);
    }

    public DelayTimer(long period, int repeatCount) {
        myPeriod = period;
        myRepeatCount = repeatCount;
    }

    public void start() {
        // Restarting cancels any pending tick, so two chains never run at once.
        stop();
        Looper looper = Looper.myLooper();
        if (looper == null) throw new RuntimeException("DelayTimer.start() needs a Looper thread, name=" + name);
        myHandler = new Handler(looper);
        myTickCount = 0;
        myHandler.postDelayed(myTick, myPeriod);
    }

    public void stop() {
        if (myHandler == null) return;
        myHandler.removeCallbacks(myTick);
        myHandler = null;
    }

    public long getPeriod() {
        return myPeriod;
    }

    public void setPeriod(long period) {
        // A new period takes effect from the next reposted tick.
        myPeriod = period;
    }

    public void setRepeatCount(int repeatCount) {
        myRepeatCount = repeatCount;
    }
}
