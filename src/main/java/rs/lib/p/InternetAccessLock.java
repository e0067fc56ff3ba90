package rs.lib.p;

import rs.lib.j.EventBase;
import rs.lib.j.EventDispatcher;

/**
 * While locked, the app does not go to the Internet. changeSignal is dispatched on each change.
 */
public class InternetAccessLock {
    public static EventDispatcher changeSignal = new EventDispatcher();
    private static boolean ourIsLocked = false;

    public static boolean isLocked() {
        return ourIsLocked;
    }

    public static void setLocked(boolean value) {
        if (ourIsLocked == value) return;
        ourIsLocked = value;
        changeSignal.dispatch(new EventBase("change"));
    }
}
