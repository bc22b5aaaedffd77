/*
 * Device event that also stores a label and an integer trigger flag, the flag being readable
 * through getTriggerFlag.
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;

public class TriggerEvent extends DeviceEvent {
	private String label;
	private int triggerFlag = 0;
	
	public TriggerEvent(int eventType, DeviceBase2 device, String label, int triggerFlag) {
		super(eventType, device);
		this.label = label;
		this.triggerFlag = triggerFlag;
	}
	
	public int getTriggerFlag() {
		return this.triggerFlag;
	}
}
