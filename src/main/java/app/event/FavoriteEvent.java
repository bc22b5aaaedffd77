/*
 * Event for a user and target pair, which toMap exposes under the favorite key and getMessage uses
 * to build the log message.
 */
package app.event;

import com.obterel.KX.manager.devices.UserTargetPair;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class FavoriteEvent extends BaseEvent {
    UserTargetPair favorite;

    public FavoriteEvent(int eventType, String userId, String target) {
        super(eventType, userId);
        this.favorite = new UserTargetPair(userId, target);
    }

    public UserTargetPair getFavorite() {
        return this.favorite;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> node = super.toMap();
        node.put("favorite", getFavorite());
        return node;
    }

    @Override
    @JsonIgnore
    public String getMessage() {
        // A type with no template gives null, which buildLog treats as nothing to log; otherwise
        // the target id fills the template.
        String template = EventMessages.getTemplate(getEventType());
        if (template == null)
            return null;
        else
            return String.format(template, getFavorite().targetId);
    }
}
