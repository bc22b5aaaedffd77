/*
 * Describes the CmdLogoutExt response as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class LogoutExtResponseFormat extends HashMap<String,String> {

    final MessageContext owner;
    LogoutExtResponseFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdLogoutExt");
        put("class", "com.obterel.KX.manager.messages.commands.CmdLogoutExt");
        put("format", "I2<rc>S32<sessionId>");
    }
}
