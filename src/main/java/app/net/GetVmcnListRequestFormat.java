/*
 * Describes the CmdGetVMCNList request as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetVmcnListRequestFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetVmcnListRequestFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetVMCNList");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetVMCNList");
        put("format", "S32<sessionId>");
    }
}
