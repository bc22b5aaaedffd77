/*
 * Log text templates of the event types, looked up by the events' getMessage.
 */
package app.event;

public final class EventMessages {
	private EventMessages() {
	}

	/**
	 * The template of the code, or null when events of that code are not logged.
	 */
	public static String getTemplate(int eventType) {
		return EventType.getTemplate(eventType);
	}
}
