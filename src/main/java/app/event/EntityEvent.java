/*
 * An event about any entity, keyed by the entity's id. The three-argument constructor resolves the
 * session to a user through the session manager and records that user's id and name when a match
 * is found; otherwise the user fields stay unset.
 */
package app.event;

import app.user.User;

import com.obterel.KX.manager.devices.BaseEntity;

import org.codehaus.jackson.annotate.JsonIgnore;

public class EntityEvent extends BaseEvent implements EntityHolder {
    BaseEntity entity;

    public EntityEvent(int eventType, BaseEntity entity)
    {
        super(eventType, entity.getId());
        this.entity = entity;
    }

    public EntityEvent(int eventType, BaseEntity entity, String sessionId) {
        this(eventType, entity);
        User user = com.obterel.KX.manager.main.ServerMain.getSessionManager().getLoginUserBySessionId(sessionId);
        if(user != null)
            setUserInfo(user.getId(), user.getName());
    }

    @JsonIgnore
    public void setUserInfo(String userId, String userName)
    {
        this.setUserId(userId);
        this.setUsername(userName);
    }

    @Override
    public BaseEntity getEntity()
    {
        return entity;
    }
}
