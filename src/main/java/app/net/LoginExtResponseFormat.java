/*
 * Describes the CmdLoginExt response as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class LoginExtResponseFormat extends HashMap<String,String> {

    final MessageContext owner;
    LoginExtResponseFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdLoginExt");
        put("class", "com.obterel.KX.manager.messages.commands.CmdLoginExt");
        put("format", "R2<rc>D16<ticketId>S32<sessionId>S0");
    }
}
