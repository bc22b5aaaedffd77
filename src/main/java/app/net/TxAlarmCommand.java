/*
 * Describes the TX alarm message as a name, class and format map with txId, soundAlarm and
 * reserved fields.
 */
package app.net;

import java.util.HashMap;

class TxAlarmCommand extends HashMap<String, String> {
	final MessageContext parent;
	TxAlarmCommand(MessageContext parent) {
		this.parent = parent;
		put("name",   "CmdTxAlarm41C");
		put("class",  "com.obterel.KX.manager.messages.commands.CmdTxAlarm41C");
		put("format", "X4D8<txId>D1<soundAlarm>D15<reserved>");
		
	}
}
