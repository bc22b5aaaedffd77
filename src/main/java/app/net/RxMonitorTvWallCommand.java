/*
 * Describes the RX monitor TV-wall mapping message; its format holds a single field named 4x32,
 * kept with its MessageContext.
 */
package app.net;

import java.util.HashMap;

class RxMonitorTvWallCommand extends HashMap<String, String> {
	final MessageContext parent;
	RxMonitorTvWallCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdRxMonitorMapinTVWall");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdRxMonitorMapinTVWall");
		put("format", "X4D128<4x32>");
		
	}
}
