/*
 * Describes the device-data set message the same way; unlike the get form, its format puts
 * sessionId before sequence and data.
 */
package app.net;

import java.util.HashMap;

class DeviceDataSetCommand extends HashMap<String, String> {
	final MessageContext parent;
	DeviceDataSetCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdDeviceDataSet_338");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdDeviceDataSet_338");
		put("format", "S32<sessionId>I2<sequence>V2<data>");
	}
}
