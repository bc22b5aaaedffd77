/*
 * Describes the CmdGetRXList request as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetRxListRequestFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetRxListRequestFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetRXList");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetRXList");
        put("format", "S32<sessionId>");
    }
}
