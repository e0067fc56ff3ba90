/*
 * Callback type for EventDispatcher; an implementation receives every event dispatched to it.
 */
package rs.lib.j;

/**
 * Declares nothing but onEvent: anonymous listeners call their enclosing class's methods by plain
 * name, and any other member here would capture those calls.
 */
public interface EventListener {
    void onEvent(EventBase e);
}
