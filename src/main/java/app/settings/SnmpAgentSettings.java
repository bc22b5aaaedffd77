/*
 * SNMP agent settings: whether the agent runs, its UDP port and its communities.
 */
package app.settings;

public class SnmpAgentSettings {
	public boolean enable = false;
	public int port = 161;
	public String readCommunity = "public";
	public String writeCommunity = "private";
}
