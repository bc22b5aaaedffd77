/*
 * Device event recording a port changing from one media type to another, with getters that turn
 * the numeric codes 1 to 4 into display names.
 */
package app.event;

import com.obterel.KX.manager.devices.DeviceBase2;

public class PortTypeEvent extends DeviceEvent {
	public static final int TYPE_COPPER = 1;
	public static final int TYPE_SFP = 2;
	public static final int TYPE_LOWER_SFP = 3;
	public static final int TYPE_UPPER_SFP = 4;
	
	private int fromType;
	private int toType;
	
	public PortTypeEvent(int eventType, DeviceBase2 device, int fromType, int toType) {
		super(eventType, device);
		this.fromType = fromType;
		this.toType = toType;
	}
	
	public String getFromTypeStr() {
		return getTypeStr(this.fromType);
	}
	
	private String getTypeStr(int type) {
		// Codes outside 1 to 4 map to the empty string; for example, fromType 2 and toType 0 give
		// "SFP" and "".
		String typeStr = "";
		if (type == TYPE_COPPER) {
			typeStr = "Copper";
		} else if (type == TYPE_SFP) {
			typeStr = "SFP";
		} else if (type == TYPE_LOWER_SFP) {
			typeStr = "Lower SFP";
		} else if (type == TYPE_UPPER_SFP) {
			typeStr = "Upper SFP";
		}
		
		return typeStr;
	}
	
	public String getToTypeStr() {
		return getTypeStr(this.toType);
	}
}
