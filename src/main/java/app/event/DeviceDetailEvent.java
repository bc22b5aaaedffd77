/*
 * Device event that also puts the full transmitter object under "device" in the serialized map.
 */
package app.event;

import com.obterel.KX.manager.devices.TransmitterDevice;

import java.util.Map;

public class DeviceDetailEvent extends DeviceEvent {
	public DeviceDetailEvent(int eventType, TransmitterDevice device) {
		super(eventType, device);
	}
	
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		// The constructor accepts only a TransmitterDevice, so this cast matches what DeviceEvent
		// stored.
		TransmitterDevice entity = (TransmitterDevice) getEntity();
		if (entity != null) {
			map.put("device", entity);
		}
		return map;
	}
}
