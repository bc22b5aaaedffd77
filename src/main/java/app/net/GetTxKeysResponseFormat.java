/*
 * Describes the CmdGetTxKeys response as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetTxKeysResponseFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetTxKeysResponseFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetTxKeys");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetTxKeys");
        put("format", "I2<sequence>V2<data>");
    }
}
