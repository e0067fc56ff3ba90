/*
 * Drives DelayTimer on Robolectric's main looper clock, advanced by idleFor. It checks that the
 * first tick comes exactly one period after start and that ticks stop after the repeat count. It
 * also checks that a finished timer can be restarted with a repeat count of 0 that keeps ticking,
 * and that stop halts it.
 */
package rs.lib.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.j.EventBase;
import rs.lib.j.EventListener;

@RunWith(RobolectricTestRunner.class)
public class DelayTimerTest {
    private int myTicks = 0;

    @Test
    public void ticksEachPeriodRepeatCountTimes() {
        DelayTimer timer = new DelayTimer(1000, 2);
        timer.tickSignal.add(new EventListener() {
            public void onEvent(EventBase e) {
                myTicks++;
            }
        });
        timer.start();
        idleFor(999);
        // At 999 ms no tick has fired; the extra 1 ms brings the first one.
        assertEquals(0, myTicks);
        idleFor(1);
        assertEquals(1, myTicks);
        idleFor(5000);
        // A repeat count of 2 stops the timer: five more seconds add only one tick.
        assertEquals(2, myTicks);

        timer.setPeriod(500);
        timer.setRepeatCount(0);
        timer.start();
        idleFor(1600);
        // With a 500 ms period and repeat count 0, ticks come at 500, 1000 and 1500 ms within 1600
        // ms, so 2 + 3 = 5.
        assertEquals(5, myTicks);
        timer.stop();
        idleFor(5000);
        // After stop, five more seconds add no ticks.
        assertEquals(5, myTicks);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
