/*
 * An event about a device whose message arguments are the device id followed by the caller's
 * strings; the device is also exposed as the event's entity.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceBase2;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DeviceEntityEvent extends BaseEvent implements EntityHolder {
    Object[] messageArgs;
    BaseEntity entity;

    public DeviceEntityEvent(int eventType,
                             DeviceBase2 entity,
                             String[] messageArgs) {

        super(eventType, entity.getId());
        this.entity = entity;

        // the entity id comes first, followed by the given arguments
        this.messageArgs = new Object[messageArgs.length+1];
        this.messageArgs[0] = entity.getId();

        // Shifts every given argument one slot right. For example, id "D1" with args {"a","b"}
        // gives {"D1","a","b"}; an empty array gives just {"D1"}.
        for(int i=0; i < this.messageArgs.length - 1; i++)
            this.messageArgs[i+1] = messageArgs[i];
    }

    @Override
    @JsonIgnore
    public String getMessage()
    {
        return super.formatMessage(messageArgs);
    }

    @Override
    public BaseEntity getEntity()
    {
        return entity;
    }
}
