/*
 * Reply descriptor for the device-data set message: same name and class as DeviceDataSetCommand,
 * but its format holds only rc.
 */
package app.net;

import java.util.HashMap;

class DeviceDataSetResponse extends HashMap<String, String> {
	final MessageContext parent;
	DeviceDataSetResponse(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdDeviceDataSet_338");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdDeviceDataSet_338");
		put("format", "R2<rc>");
	}
}
