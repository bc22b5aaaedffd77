/*
 * Device event with no fields or behavior of its own beyond DeviceEvent.
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;

public class SimpleDeviceEvent extends DeviceEvent {

    public SimpleDeviceEvent(int eventType, DeviceBase2 device) {
        super(eventType, device);
    }
}
