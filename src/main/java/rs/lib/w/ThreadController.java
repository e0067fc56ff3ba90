package rs.lib.w;

import android.os.Handler;
import android.os.Looper;

/**
 * The queue of one Looper thread. Runnables handed to invokeLater run on that thread, in order.
 * After dispose() nothing more runs.
 */
public class ThreadController {
    private final Handler myHandler;
    private volatile boolean myIsDisposed = false;

    public ThreadController(Looper looper) {
        myHandler = new Handler(looper);
        ThreadControllers.register(this);
    }

    public Thread getThread() {
        return myHandler.getLooper().getThread();
    }

    public void invokeLater(Runnable r) {
        if (myIsDisposed) return;
        myHandler.post(r);
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public void dispose() {
        myIsDisposed = true;
        myHandler.removeCallbacksAndMessages(null);
        ThreadControllers.unregister(this);
    }
}
