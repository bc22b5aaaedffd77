package app.event;

import com.obterel.KX.manager.devices.RxDevice;

import java.util.Map;

/**
 * A device event for a receiver: toMap adds the device under "device", and getReceiver returns the
 * entity cast to RxDevice.
 */
public class ReceiverEvent extends DeviceEvent {
    public ReceiverEvent(int eventCode, RxDevice device)
    {
        super(eventCode, device);
    }

    @Override
    public Map<String, Object> toMap()
    {
        Map<String, Object> map = super.toMap();

        RxDevice dev = (RxDevice) getEntity();
        if(dev != null)
            map.put("device", dev);

        return map;
    }

    public RxDevice getReceiver()
    {
        return (RxDevice) getEntity();
    }
}
