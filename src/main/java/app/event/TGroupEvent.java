/*
 * An event about a DeviceRecord group, keyed by its id, optionally keeping the previous record.
 * The new record is the event's entity and is added to the map as "tgroup"; the old one is
 * reachable only through its getter.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceRecord;

import java.util.Map;

/**
 * @brief TGroupEvent represents events that related to {@link DeviceRecord}
 */
public class TGroupEvent extends BaseEvent implements EntityHolder{
    private DeviceRecord tGroup;
    private DeviceRecord oldTGroup;

    /**
     * @param eventCode - event code
     * @param tGroup - new tGroup
     * @param old - old tGroup
     */
    public TGroupEvent(int eventCode, DeviceRecord tGroup, DeviceRecord old)
    {
        this(eventCode, tGroup);
        this.oldTGroup = old;
    }

    public TGroupEvent(int eventCode, DeviceRecord tGroup)
    {
        // Calls getId on the record, so both constructors require a non-null tGroup.
        super(eventCode, tGroup.getId());
        this.tGroup = tGroup;
    }


    public DeviceRecord getTGroup()
    {
        return tGroup;
    }

    public DeviceRecord getOldTGroup()
    {
        return oldTGroup;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        if(tGroup != null)
        {
            map.put("tgroup", getTGroup());
        }
        return map;
    }

    @Override
    public BaseEntity getEntity() {
        return tGroup;
    }
}
