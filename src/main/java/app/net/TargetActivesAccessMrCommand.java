/*
 * Describes the target active-access message, whose format string is the same sequence-and-data
 * layout that DeviceDataGetCommand uses.
 */
package app.net;

import java.util.HashMap;

class TargetActivesAccessMrCommand extends HashMap<String, String> {
	final MessageContext parent;
	TargetActivesAccessMrCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdTargetActivesAccessMr");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdTargetActivesAccessMr");
		put("format", "I2<sequence>V2<data>");
		
	}
}
