/*
 * Describes the CmdLoginExt request as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class LoginExtRequestFormat extends HashMap<String, String> {

    final MessageContext owner;
    LoginExtRequestFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdLoginExt");
        put("class", "com.obterel.KX.manager.messages.commands.CmdLoginExt");
        put("format", "S32<username>S32<password>D16<ticketId>");
    }
}
