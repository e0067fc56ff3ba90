/*
 * Event that carries an arbitrary payload object beside its type.
 */
package rs.lib.j;

public class EventWithData extends EventBase {
    public Object data;

    public EventWithData(String type, Object data) {
        super(type);
        this.data = data;
    }
}
