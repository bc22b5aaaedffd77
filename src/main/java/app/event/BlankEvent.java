/*
 * An event that carries only an event code, with an empty string as its id.
 */
package app.event;

public class BlankEvent extends BaseEvent {
    public BlankEvent(int eventId) {
        super(eventId, "");
    }
}
