/*
 * Plain copy of an event of the redundancy event history, as the REST layer returns it.
 */
package app.event;

import java.util.Date;
import java.util.Map;

public class EventRecord {
	public int eventType;
	public String eventName;
	public String subjectId;
	public int eventLevel;
	public Date time;
	public String message;
	public Map<String, Object> data;

	public EventRecord() {
	}

	public EventRecord(BaseEvent event) {
		this.eventType = event.getEventType();
		this.eventName = EventType.getName(eventType);
		this.subjectId = event.getSubjectId();
		this.eventLevel = event.getEventLevel();
		this.time = event.getCreateTime();
		this.message = event.getMessage();
		this.data = event.toMap();
	}
}
