/*
 * Checks that EventDispatcher copes with listeners that remove or re-add listeners while an event
 * is being dispatched. Three listeners are added in order: one that re-adds itself, one that
 * removes itself and the last, and the last.
 */
package rs.lib.j;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EventDispatcherTest {
    private final EventDispatcher myDispatcher = new EventDispatcher();
    private final List<String> myLog = new ArrayList<>();

    private final EventListener myLast = new EventListener() {
        public void onEvent(EventBase e) {
            myLog.add("last");
        }
    };

    private final EventListener myOnce = new EventListener() {
        public void onEvent(EventBase e) {
            myLog.add("once " + e.type);
            myDispatcher.remove(this);
            myDispatcher.remove(myLast);
        }
    };

    private final EventListener myReAdding = new EventListener() {
        public void onEvent(EventBase e) {
            myLog.add("again");
            myDispatcher.remove(this);
            myDispatcher.add(this);
        }
    };

    @Test
    public void listenersMayRemoveAndReAddThemselvesDuringDispatch() {
        myDispatcher.add(myReAdding);
        myDispatcher.add(myOnce);
        myDispatcher.add(myLast);
        myDispatcher.dispatch(new EventBase("a"));
        myDispatcher.dispatch(new EventBase("b"));
        // Trace for "a": "again" runs and re-adds itself without running a second time, then "once
        // a" removes itself and myLast, so myLast is skipped. For "b" only myReAdding is left,
        // giving the final "again".
        assertEquals("[again, once a, again]", myLog.toString());
    }
}
