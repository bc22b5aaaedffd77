/*
 * Event about a user, keyed by user id, that serializes the user and any previous version. Its
 * message comes from the event type's format filled with the user's name.
 */
package app.event;

import app.user.User;
import com.obterel.KX.manager.main.ServerMain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserEvent2 extends BaseEvent {
	private User user;
	private User oldUser;

	public UserEvent2(int eventType, User user, User oldUser) {
		this(eventType, user);
		// Stores what the user registry's lookup returns, not the argument itself; the subject id
		// was already taken from the argument in super.
		this.oldUser = ServerMain.getUserRegistry().lookup(oldUser);
	}

	public UserEvent2(int eventType, User user) {
		super(eventType, user.getId());
		this.user = ServerMain.getUserRegistry().lookup(user);
	}

	public User getUser() {
		return this.user;
	}

	public User getOldUser() {
		return this.oldUser;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("user", getUser());
		if (this.oldUser != null) {
			map.put("oldUser", getOldUser());
		}
		return map;
	}

	@JsonIgnore
	@Override
	public String getMessage() {
		String format = EventMessages.getTemplate(getEventType());
		// An event type without a format yields a null message.
		if (format == null) {
			return null;
		}
		return String.format(format, new Object[] {this.user.getName()});
	}
}
