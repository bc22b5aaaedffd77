package app.event;

import com.obterel.KX.manager.switches.SwitchEntity;

import java.util.Map;

/**
 * An event about a switch, keyed by the switch's id, which is exposed as the entity and added to
 * the map as "switch".
 */
public class SwitchEvent extends BaseEvent implements EntityHolder {
    private SwitchEntity switchEntity;

    public SwitchEvent(int eventType, SwitchEntity switchEntity) {
        super(eventType, switchEntity.getId());
        this.switchEntity = switchEntity;
    }

    @Override
    public SwitchEntity getEntity() {
        return switchEntity;
    }

    @Override
    public Map<String, Object> toMap ()
    {
        Map<String, Object> map = super.toMap();
        if(switchEntity != null)
        {
            map.put("switch", this.switchEntity);
        }
        return map;
    }

}
