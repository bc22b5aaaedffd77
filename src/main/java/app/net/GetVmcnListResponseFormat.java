/*
 * Describes the CmdGetVMCNList response as a map of its name, command class name and format
 * string; owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetVmcnListResponseFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetVmcnListResponseFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetVMCNList");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetVMCNList");
        put("format", "I2<sequence>V2<data>");
    }
}
