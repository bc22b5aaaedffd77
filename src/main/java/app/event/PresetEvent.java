/*
 * An event about a Device used as a preset, keyed by the preset's id. It optionally keeps the
 * previous preset for comparison. The new preset is the event's entity and is added to the map as
 * "preset"; the old one is reachable only through its getter.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.Device;

import java.util.Map;

/**
 * @brief PresetEvent represents events that related to {@link Device}
 */
public class PresetEvent extends BaseEvent implements EntityHolder {
    private Device preset;
    private Device oldPreset;

    /**
     * @param eventCode - event code
     * @param preset - new preset
     * @param old - old preset
     */
    public PresetEvent(int eventCode, Device preset, Device old)
    {
        this(eventCode, preset);
        this.oldPreset = old;
    }

    public PresetEvent(int eventCode, Device preset)
    {
        // Calls getId on the preset, so both constructors require a non-null preset.
        super(eventCode, preset.getId());
        this.preset = preset;
    }


    public Device getPreset()
    {
        return preset;
    }

    public Device getOldPreset()
    {
        return oldPreset;
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        if(preset != null)
        {
            map.put("preset", getPreset());
        }
        return map;
    }

    @Override
    public BaseEntity getEntity() {
        return preset;
    }
}
