/*
 * Device event naming which DC jack is involved, with getDCJackStr mapping 1 to 4 to labels.
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;

public class DcJackEvent extends DeviceEvent {
	private int dcJack;
	
	public DcJackEvent(int eventType, DeviceBase2 device, int dcJack) {
		super(eventType, device);
		
		this.dcJack = dcJack;
	}
	
	public int getDCJack() {
		return dcJack;
	}
	
	public String getDCJackStr() {
		if (dcJack == 1) {
			return "DC Jack 1";
		}
		if (dcJack == 2) {
			return "DC Jack 2";
		}
		if (dcJack == 3) {
			return "DC Jack 3";
		}
		if (dcJack == 4) {
			return "DC Jack 4";
		}
		
		// Any other jack number, including 0, yields an empty label.
		return "";
	}
}
