/*
 * Describes the connect-status message; its format ends in a bracketed group of targetId,
 * streamPerm, monitor and reserved fields, kept with its MessageContext.
 */
package app.net;

import java.util.HashMap;

class MrConnectStatusCommand extends HashMap<String, String> {
	final MessageContext parent;
	MrConnectStatusCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdMRConnectStatus_33E");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdMRConnectStatus_33E");
		put("format", "X2A0<mrStatus>["
				+ "D8<targetId>I2<streamPerm>D1<monitor>D5<reserved>]");
		
	}
}
