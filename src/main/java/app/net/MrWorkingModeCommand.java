/*
 * Describes the working-mode query: its format lists session, monitor, target and
 * current-workspace fields, then a bracketed group of workspace id, name and favorite-flag fields.
 */
package app.net;

import java.util.HashMap;

class MrWorkingModeCommand extends HashMap<String, String> {
	final MessageContext parent;
	MrWorkingModeCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdMRGetWorkingMode_33A");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdMRGetWorkingMode_33A");
		put("format", "S32<sessionId>D1<workingMode>D1<mainMonitorID>D1<totalMonitorNum>D8<mainTargetID>X6D1<curWorkSpace>A0<workspace>"
				+ "[D1<workspaceId>X7S64<workspaceName>D1<favoriteFlag>X15]");
		
	}
}
