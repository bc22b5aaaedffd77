/*
 * Describes the event message as a name, class and format map whose format holds only rc.
 */
package app.net;

import java.util.HashMap;

class EventCommand extends HashMap<String, String> {
	
	final MessageContext parent;
	
	EventCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdEvent");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdEvent");
		put("format", "R2<rc>");
		
	}
}
