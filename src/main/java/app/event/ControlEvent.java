/*
 * Internal signal about the log store (4243 logs cleaned up, 4244 log database replaced, 4114 logs
 * cleared); the EventManager reloads or resets its log counts on it. Never logged itself.
 */
package app.event;

public class ControlEvent extends BaseEvent {
	public ControlEvent(int eventType) {
		super(eventType, Integer.toString(eventType));
	}

	@Override
	public String getMessage() {
		return null;
	}
}
