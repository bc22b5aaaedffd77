/*
 * Describes the CmdGetTxKeys request as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetTxKeysRequestFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetTxKeysRequestFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetTxKeys");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetTxKeys");
        put("format", "S32<sessionId>");
    }
}
