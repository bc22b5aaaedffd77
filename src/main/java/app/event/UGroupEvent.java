/*
 * Event about a user group, keyed by the group id. It serializes the group and any previous
 * version, and renders its message from the event type's format string filled with the group name.
 */
package app.event;

import app.user.UserGroup;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UGroupEvent extends BaseEvent {
	private UserGroup uGroup;
	private UserGroup oldUGroup;
	
	public UGroupEvent(int eventType, UserGroup uGroup,
	                   UserGroup oldUGroup) {
		
		this(eventType, uGroup);
		this.oldUGroup = oldUGroup;
	}
	
	public UGroupEvent(int eventType, UserGroup uGroup) {
		super(eventType, uGroup.getId());
		
		this.uGroup = uGroup;
	}
	
	public UserGroup getUGroup() {
		return uGroup;
	}
	
	public UserGroup getOldUGroup() {
		return oldUGroup;
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		
		// Put unconditionally, because the constructor already dereferenced uGroup, so it is
		// non-null here.
		map.put("ugroup", getUGroup());
		
		if (oldUGroup != null) {
			map.put("oldUGroup", getOldUGroup());
		}
		
		return map;
	}
	
	@JsonIgnore
	@Override
	public String getMessage() {
		// An event type with no registered format gets a null message rather than a formatting
		// attempt.
		String format = EventMessages.getTemplate(getEventType());
		if (format == null) {
			return null;
		}
		
		return String.format(format, uGroup.getName());
	}
}
