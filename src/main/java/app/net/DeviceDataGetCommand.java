/*
 * Describes the device-data get message as a string map of name, fully qualified class name and
 * field format, keeping its MessageContext.
 */
package app.net;

import java.util.HashMap;

class DeviceDataGetCommand extends HashMap<String, String> {
	final MessageContext parent;
	DeviceDataGetCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdDeviceDataGet_336");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdDeviceDataGet_336");
		put("format", "I2<sequence>V2<data>");
	}
}
