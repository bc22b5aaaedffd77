/*
 * One row of KeTableGeneralNotification: an event type, its category (the group it is listed
 * under) and its value, a bit mask of the alert channels it is sent to: bit 0 category 1
 * (e-mail), bit 1 category 2 (syslog), bit 2 category 3 (SNMP trap).
 */
package notification;

import org.codehaus.jackson.annotate.JsonIgnore;

public class NotificationSetting {
	private int eventId;
	private int mode;
	private int value;

	public NotificationSetting() {
	}

	public NotificationSetting(int eventId, int mode, int value) {
		this.eventId = eventId;
		this.mode = mode;
		this.value = value;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@JsonIgnore
	public boolean isCategory1() {
		return (value & 1) != 0;
	}

	@JsonIgnore
	public boolean isCategory2() {
		return (value & 2) != 0;
	}

	@JsonIgnore
	public boolean isCategory3() {
		return (value & 4) != 0;
	}
}
