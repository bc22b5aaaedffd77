/*
 * Describes the CmdGetRXList response as a map of its name, command class name and format string;
 * owner is only stored.
 */
package app.net;

import java.util.HashMap;

class GetRxListResponseFormat extends HashMap<String, String> {

    final MessageContext owner;
    GetRxListResponseFormat(MessageContext owner) {
        this.owner = owner;
        put("name", "CmdGetRXList");
        put("class", "com.obterel.KX.manager.messages.commands.CmdGetRXList");
        put("format", "I2<rc>A0[D8<RxId>I2<mode>I2<RxConnFlags>");
    }
}
