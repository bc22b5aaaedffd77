/*
 * Base event for one device, using the device id as subject and returning the device as its
 * entity.
 */
package app.event;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.DeviceBase2;

public class DeviceEvent extends BaseEvent implements EntityHolder {
	private DeviceBase2 device;
	
	public DeviceEvent(int eventType, DeviceBase2 device) {
		super(eventType, device.getId());
		
		this.device = device;
	}
	
	/**
	 * Id-only form; getEntity then returns null.
	 */
	public DeviceEvent(int eventType, String deviceId) {
		super(eventType, deviceId);
		this.device = null;
	}
	
	@Override
	public BaseEntity getEntity() {
		return device;
	}
}
