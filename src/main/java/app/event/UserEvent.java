/*
 * An event keyed by a user name: the sessionId argument is the event's id and also its username.
 * The user registry is asked for a user of that name, and that user's id is attached when one
 * exists. The message is formatted from the username and the device name.
 */
package app.event;

import app.user.User;
import app.user.UserManager;

import org.codehaus.jackson.annotate.JsonIgnore;

public class UserEvent extends BaseEvent {

    public UserEvent(int eventType, String sessionId) {
        super(eventType, sessionId);
        setUsername(sessionId);
        User user = com.obterel.KX.manager.main.ServerMain.getUserRegistry().getUserByName(sessionId);
        if(user != null) {
            setUserId(user.getId());
        }
    }

    public UserEvent(int eventType, String sessionId, String sessionName) {
        super(eventType, sessionId);
        setUsername(sessionId);
        UserManager userRegistry = com.obterel.KX.manager.main.ServerMain.getUserRegistry();
        // The device name is set only when one is given; otherwise it stays at the base event's
        // default.
        if (sessionName != null) setDevicename(sessionName);
        User user = userRegistry.getUserByName(sessionId);
        if(user != null) {
            setUserId(user.getId());
        }
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        return formatMessage(getUsername(), getDeviceName());
    }
}
