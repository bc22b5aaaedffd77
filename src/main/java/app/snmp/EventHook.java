/*
 * SNMP trap settings of the alert configuration: whether traps are sent, the SNMP version
 * ("v1", "v2c" or "v3"), the community (v1/v2c) or the user (v3), and the receivers, each
 * "host" or "host:port" (port 162 when none is given).
 */
package app.snmp;

public class EventHook {
	public boolean enable = false;
	public String version = "v2c";
	public String community = "public";
	public String[] receivers = new String[0];
	public UserConfig user = new UserConfig();

	/**
	 * Fills in the parts a stored or posted configuration left out.
	 */
	public static void prepare(EventHook hook) {
		if (hook == null)
			return;
		if (hook.version == null || hook.version.isEmpty())
			hook.version = "v2c";
		if (hook.community == null)
			hook.community = "";
		if (hook.receivers == null)
			hook.receivers = new String[0];
		if (hook.user == null)
			hook.user = new UserConfig();
	}
}
