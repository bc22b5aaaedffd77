/*
 * SNMP settings of the ANMS configuration: the trap channel and the agent.
 */
package app.daemon;

import app.settings.SnmpAgentSettings;
import app.snmp.EventHook;

public class SnmpSettings {
	public EventHook snmpTrap = new EventHook();
	public SnmpAgentSettings snmpAgent = new SnmpAgentSettings();

	public static SnmpSettings getDefault() {
		return new SnmpSettings();
	}
}
