/*
 * The logback marker that tags a log line written for an event-log entry: its name carries the
 * event type, the severity and the trigger flag ("EVT.<type>.<severity>.<flag>"), so the alert
 * filters can tell event lines from the program's other logging and pick them by type.
 */
package app.event;

public class MarkerDescriptor {
	public static final String PREFIX = "EVT.";

	private final int type;
	private final int severity;
	private final int triggerFlag;

	public MarkerDescriptor(LogEntry entry) {
		this(entry.getType(), entry.getSeverity(), entry.getTriggerFlag());
	}

	public MarkerDescriptor(int type, int severity, int triggerFlag) {
		this.type = type;
		this.severity = severity;
		this.triggerFlag = triggerFlag;
	}

	public String toMarkerName() {
		return PREFIX + type + "." + severity + "." + triggerFlag;
	}

	public static boolean isEventMarker(String name) {
		return name != null && name.startsWith(PREFIX);
	}

	/**
	 * Parses a name made by toMarkerName; throws IllegalArgumentException for any other name.
	 */
	public static MarkerDescriptor fromName(String name) {
		if (!isEventMarker(name))
			throw new IllegalArgumentException("not an event marker: " + name);
		String[] parts = name.substring(PREFIX.length()).split("\\.");
		if (parts.length != 3)
			throw new IllegalArgumentException("not an event marker: " + name);
		return new MarkerDescriptor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
	}

	public int getType() {
		return type;
	}

	public int getSeverity() {
		return severity;
	}

	public int getTriggerFlag() {
		return triggerFlag;
	}
}
