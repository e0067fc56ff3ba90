/*
 * Reports the Internet lock as always open; changeSignal is a shared dispatcher that this file
 * never fires.
 */
package rs.lib.p;

import rs.lib.j.EventDispatcher;

/**
 * While locked, the app does not go to the Internet; changeSignal tells of a change. Nothing in
 * this app takes the lock.
 */
public class InternetAccessLock {
    public static EventDispatcher changeSignal = new EventDispatcher();

    public static boolean isLocked() {
        return false;
    }
}
