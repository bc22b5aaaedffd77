/*
 * Describes the send-file message as a name, class and format map whose format holds only rc.
 */
package app.net;

import java.util.HashMap;

class SendFileCommand extends HashMap<String, String> {
	
	final MessageContext parent;
	
	SendFileCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdSendFile");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdSendFile");
		put("format", "R2<rc>");
		
	}
}
