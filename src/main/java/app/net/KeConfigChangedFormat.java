/*
 * Describes the CmdKEConfigChanged message as a map of its name, command class name and format
 * string, filled in the constructor; owner is only stored.
 */
package app.net;

import java.util.HashMap;

class KeConfigChangedFormat extends HashMap<String,String> {
    final MessageContext owner;

    KeConfigChangedFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdKEConfigChanged");
        put("class", "com.obterel.KX.manager.messages.commands.CmdKEConfigChanged");
        put("format", "D1<changeType>D1<byteValue>V2<parameters>");
    }
}
