/*
 * Base event that carries only a type string for listeners to check.
 */
package rs.lib.j;

public class EventBase {
    public String type;

    public EventBase(String type) {
        this.type = type;
    }
}
