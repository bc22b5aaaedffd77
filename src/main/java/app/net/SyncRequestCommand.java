/*
 * Describes the sync request message as a name, class and format map whose format holds only rc.
 */
package app.net;

import java.util.HashMap;

class SyncRequestCommand extends HashMap<String, String> {
	
	final MessageContext parent;
	
	SyncRequestCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdSyncRequest");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdSyncRequest");
		put("format", "R2<rc>");
		
	}
}
