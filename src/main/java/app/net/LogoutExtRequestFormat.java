/*
 * Describes the CmdLogoutExt request as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class LogoutExtRequestFormat extends HashMap<String, String> {

    final MessageContext owner;
    LogoutExtRequestFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdLogoutExt");
        put("class", "com.obterel.KX.manager.messages.commands.CmdLogoutExt");
        put("format", "S32<sessionId>");
    }
}
