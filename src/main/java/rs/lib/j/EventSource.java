package rs.lib.j;

/**
 * Base of the objects that own event dispatchers.
 */
public class EventSource {
}
