/*
 * Reply descriptor for the working-mode query, sharing its name and class with
 * MrWorkingModeCommand but whose format holds only rc.
 */
package app.net;

import java.util.HashMap;

class MrWorkingModeResponse extends HashMap<String, String> {
	final MessageContext parent;
	MrWorkingModeResponse(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdMRGetWorkingMode_33A");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdMRGetWorkingMode_33A");
		put("format", "R2<rc>");
		
	}
}
