/*
 * Names of the events of the DeviceConnection state machine, for its log.
 */
package connection;

final class Connection2 {
	private static final String[] NAMES = { "NONE", "START", "RESTART", "CONNECTED", "FAILED", "RETRY", "CLOSED",
			"DISCONNECT" };

	private Connection2() {
	}

	static String eventName(int event) {
		return event >= 0 && event < NAMES.length ? NAMES[event] : "EVENT" + event;
	}
}
