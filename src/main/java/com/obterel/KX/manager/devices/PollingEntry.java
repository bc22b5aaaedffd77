/*
 * Describes a polling schedule: an interval, a running or stopped state and an ordered list of
 * preset ids. The id is kept in BaseEntity as a string and read back as an int. Presets are held
 * as ints but serialized as formatted strings through getPresetIds and setPresetIds, while
 * getPresetList and setPresetList stay hidden from JSON.
 */
package com.obterel.KX.manager.devices;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonView;

public class PollingEntry extends BaseEntity
{
    
    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;
    
    private int interval;
    private int state;
    private List<Integer> presetList;
    
    public PollingEntry()
    {
        
    }
    
    public PollingEntry(int pollingId, String pollingName, String description, int interval, int state, List<Integer> presetList)
    {
        // The numeric id is stored as its decimal string.
        super(String.valueOf(pollingId), pollingName, description);
        this.interval = interval;
        this.state = state;
        this.presetList = presetList;
    }

    /**
     * @return the pollingId
     */
    @JsonIgnore
    public int getPollingId()
    {
        String idString = getId();
        // A missing or blank id reads as 0; any other non-numeric id makes parseInt throw
        // NumberFormatException.
        if (null == idString || idString.trim().isEmpty())
        {
            return 0;
        }

        return Integer.parseInt(idString);
    }

    /**
     * @param pollingId the pollingId to set
     */
    public void setPollingId(int pollingId)
    {
        setId(String.valueOf(pollingId));
    }

    /**
     * @return the interval
     */
    @JsonView({DeviceSubBase.class, EntityView.class})
    public int getInterval()
    {
        return interval;
    }

    /**
     * @param interval the interval to set
     */
    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    /**
     * @return the state
     */
    @JsonView({DeviceSubBase.class, EntityView.class})
    public int getState()
    {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(int state)
    {
        this.state = state;
    }

    /**
     * @return the preset ids
     */
    @JsonView({DeviceSubBase.class, EntityView.class})
    public List<String> getPresetIds()
    {
        // Builds a new list on each call, so edits to it do not reach presetList.
        List<String> ids = new ArrayList<>();
        if (null == presetList)
        {
            return ids;
        }
        for (int id : presetList)
        {
            ids.add(util.StringUtil.formatId(id));
        }
        return ids;
    }

    /**
     * @param ids the preset ids to set
     */
    @JsonView({DeviceSubBase.class, EntityView.class})
    public void setPresetIds(List<String> ids)
    {
        // Replaces presetList with a new list rather than changing the current one, keeping the
        // order of the ids.
        List<Integer> idList = new ArrayList<>();
        for (String id : ids)
        {
            idList.add(util.StringUtil.parseId(id));
        }
        presetList = idList;
    }
    
    @JsonIgnore
    public List<Integer> getPresetList()
    {
        return presetList;
    }
    
    @JsonIgnore
    public void setPresetList(List<Integer> presetList)
    {
        // Stores the given list itself, so later changes by the caller show through.
        this.presetList = presetList;
    }
}
