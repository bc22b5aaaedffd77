/*
 * Describes the login-session removal message as a name, class and format map whose one named
 * field is reason.
 */
package app.net;

import java.util.HashMap;

class LoginSessionRmCommand extends HashMap<String, String> {
	final MessageContext parent;
	LoginSessionRmCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdLoginSessionRm");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdLoginSessionRm");
		put("format", "X4D1<reason>X3");
		
	}
}
