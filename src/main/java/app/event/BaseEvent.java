/*
 * Base of every event: an event type code, the id of its subject, a level (2 info, 4 warning,
 * 8 error), the creation time and the user and session that caused it. The EventManager posts it
 * on the Guava bus, ChannelPublisher sends toMap() to the CometD clients, and getMessage gives the
 * text written to the event log (null means the event is not logged).
 */
package app.event;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class BaseEvent {
	private final int eventType;
	private final String subjectId;
	private int eventLevel;
	private final Date createTime = new Date();
	private String userId;
	private String username;
	private String devicename;
	private String sessionId;

	public BaseEvent(int eventType, String subjectId) {
		this.eventType = eventType;
		this.subjectId = subjectId;
		this.eventLevel = EventType.getLevel(eventType);
	}

	public int getEventType() {
		return eventType;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public int getEventLevel() {
		return eventLevel;
	}

	public void setEventLevel(int eventLevel) {
		this.eventLevel = eventLevel;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDeviceName() {
		return devicename;
	}

	public void setDevicename(String devicename) {
		this.devicename = devicename;
	}

	@JsonIgnore
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * The log text: the type's template filled with the subject id, or null when the type has no
	 * template.
	 */
	@JsonIgnore
	public String getMessage() {
		return formatMessage(subjectId);
	}

	/**
	 * Fills the type's template with the given values; null when the type has no template.
	 */
	public String formatMessage(Object... args) {
		String template = EventMessages.getTemplate(eventType);
		if (template == null)
			return null;
		try {
			return String.format(template, args == null ? new Object[0] : args);
		} catch (java.util.MissingFormatArgumentException e) {
			// Fewer values than the template names: the missing ones are left empty.
			Object[] padded = java.util.Arrays.copyOf(args == null ? new Object[0] : args, 8);
			for (int i = 0; i < padded.length; i++)
				if (padded[i] == null)
					padded[i] = "";
			return String.format(template, padded);
		}
	}

	protected String format(Object... args) {
		return formatMessage(args);
	}

	/**
	 * The form sent to web clients.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("eventType", eventType);
		map.put("eventName", EventType.getName(eventType));
		map.put("subjectId", subjectId);
		map.put("eventLevel", eventLevel);
		map.put("time", createTime.getTime());
		if (userId != null)
			map.put("userId", userId);
		if (username != null)
			map.put("username", username);
		if (devicename != null)
			map.put("devicename", devicename);
		return map;
	}

	@Override
	public String toString() {
		return EventType.getName(eventType) + "[" + subjectId + "]";
	}

	public static String toEventName(int eventType) {
		return EventType.getName(eventType);
	}

	public static String nameOf(int eventType) {
		return EventType.getName(eventType);
	}

	public static String getEventLevelStr(int level) {
		return level == 8 ? "Error" : level == 4 ? "Warning" : level == 2 ? "Info" : "";
	}

	public static LogEntry warnEntry(String content) {
		return new LogEntry(4247, "0", null, 4, content, new Date());
	}

	public static LogEntry errorEntry(String content) {
		return new LogEntry(4247, "0", null, 8, content, new Date());
	}
}
