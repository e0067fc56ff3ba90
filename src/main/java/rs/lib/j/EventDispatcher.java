/*
 * Keeps a duplicate-free list of listeners and calls each of them with an event.
 */
package rs.lib.j;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls its listeners in the order they were added, on the dispatching thread. Listeners may add
 * or remove listeners (themselves included) during a dispatch: the dispatch walks a snapshot and
 * skips the ones removed meanwhile.
 */
public class EventDispatcher {
    private final CopyOnWriteArrayList<EventListener> myListeners = new CopyOnWriteArrayList<>();

    public void add(EventListener listener) {
        // Adding a listener twice keeps one entry, so it is called once per dispatch.
        myListeners.addIfAbsent(listener);
    }

    public void remove(EventListener listener) {
        myListeners.remove(listener);
    }

    public void dispatch(EventBase e) {
        // A CopyOnWriteArrayList iterator walks the array as it was when the loop began, so a
        // listener added during a dispatch first hears the next one.
        for (EventListener listener : myListeners) {
            if (myListeners.contains(listener)) listener.onEvent(e);
        }
    }
}
