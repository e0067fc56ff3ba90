/*
 * Wraps a Handler on one Looper so that work can be posted to that thread. The constructor records
 * the controller in ThreadControllers, so later lookups for the same thread find it.
 */
package rs.lib.w;

import android.os.Handler;
import android.os.Looper;

/**
 * The queue of one Looper thread. Runnables handed to invokeLater run on that thread, in order.
 */
public class ThreadController {
    private final Handler myHandler;

    public ThreadController(Looper looper) {
        myHandler = new Handler(looper);
        // put replaces any earlier entry, so a second controller for the same thread takes over
        // the map slot.
        ThreadControllers.register(this);
    }

    public Thread getThread() {
        return myHandler.getLooper().getThread();
    }

    public void invokeLater(Runnable r) {
        myHandler.post(r);
    }

    /**
     * Controllers live as long as their thread: none is disposed in this app.
     */
    public boolean isDisposed() {
        return false;
    }
}
