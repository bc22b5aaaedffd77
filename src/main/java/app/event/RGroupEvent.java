/*
 * An event about an RxGroup, keyed by the group's id, optionally keeping the previous group. Only
 * the new group goes into the map, under "rgroup". Unlike the preset and tgroup events, it does
 * not expose an entity.
 */
package app.event;

import com.obterel.KX.manager.devices.RxGroup;

import java.util.Map;

/**
 * @brief RGroupEvent represents events that related to {@link RxGroup}
 */
public class RGroupEvent extends BaseEvent {
    private RxGroup rgroup;
    private RxGroup oldRGroup;

    /**
     * @param eventCode - event code
     * @param rgroup - new rgroup
     * @param old - old rgroup
     */
    public RGroupEvent(int eventCode, RxGroup rgroup, RxGroup old)
    {
        this(eventCode, rgroup);
        this.oldRGroup = old;
    }

    public RGroupEvent(int eventCode, RxGroup rgroup)
    {
        super(eventCode, rgroup.getId());
        this.rgroup = rgroup;
    }


    public RxGroup getRGroup()
    {
        return rgroup;
    }

    public RxGroup getOldRGroup()
    {
        return oldRGroup;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        if(rgroup != null)
        {
            map.put("rgroup", getRGroup());
        }
        return map;
    }
}
