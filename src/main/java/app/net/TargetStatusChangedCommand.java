/*
 * Describes the target-status-changed message; its format is a bracketed group of idBytes,
 * typeNStatus and typeNStatusExt fields, kept with its MessageContext.
 */
package app.net;

import java.util.HashMap;

class TargetStatusChangedCommand extends HashMap<String, String> {
	final MessageContext parent;
	TargetStatusChangedCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdTargetStatusChanged");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdTargetStatusChanged");
		put("format", "A0[D8<idBytes>I2<typeNStatus>I2<typeNStatusExt>]");
		
	}
}
