/*
 * Maps threads to their ThreadController. When a lookup misses and the thread's Looper can be
 * reached, it builds a new controller, and the controller's constructor stores it for the next
 * lookup.
 */
package rs.lib.w;

import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ThreadController of each thread that has one. A Looper thread without one gets one on its
 * first lookup.
 */
public class ThreadControllers {
    /**
     * A ConcurrentHashMap, so lookups and registrations from different threads may run at the same
     * time.
     */
    private static final Map<Thread, ThreadController> ourControllers = new ConcurrentHashMap<>();

    /**
     * The controller of the current thread, or null when the thread has no Looper.
     */
    public static ThreadController get() {
        return get(Thread.currentThread());
    }

    public static ThreadController get(Thread thread) {
        ThreadController controller = ourControllers.get(thread);
        if (controller != null) return controller;
        Looper looper = Looper.getMainLooper();
        // The only other thread whose Looper can be reached here is the main one; for a thread
        // that is neither main nor current, the result is null.
        if (looper.getThread() != thread) {
            looper = thread == Thread.currentThread() ? Looper.myLooper() : null;
        }
        // The new controller registers itself, so the next lookup for this thread is served from
        // the map.
        return looper == null ? null : new ThreadController(looper);
    }

    static void register(ThreadController controller) {
        ourControllers.put(controller.getThread(), controller);
    }
}
