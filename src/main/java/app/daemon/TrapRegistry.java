/*
 * The event selections of the alert configuration ("Events": General and DITrigger, each a map of
 * event name to selected), and, in the shared instance, the notification types that
 * NotificationManager enables per category; category 3 selects the events sent as SNMP traps.
 */
package app.daemon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class TrapRegistry {
	private static final TrapRegistry instance = new TrapRegistry();

	private Map<String, Boolean> general = defaultGeneral();
	private Map<String, Boolean> diTrigger = defaultDITrigger();
	private volatile List<Integer> trapTypes = new ArrayList<>();

	public static TrapRegistry getInstance() {
		return instance;
	}

	public static Map<String, Boolean> defaultGeneral() {
		return new LinkedHashMap<>();
	}

	public static Map<String, Boolean> defaultDITrigger() {
		return new LinkedHashMap<>();
	}

	/** A copy of the selections, without entries whose value is null. */
	public static LinkedHashMap<String, Boolean> toMap(Map<String, Boolean> selections) {
		LinkedHashMap<String, Boolean> map = new LinkedHashMap<>();
		if (selections != null) {
			for (Map.Entry<String, Boolean> e : selections.entrySet()) {
				if (e.getValue() != null)
					map.put(e.getKey(), e.getValue());
			}
		}
		return map;
	}

	/** The enabled notification types of the three categories (e-mail, syslog, SNMP trap). */
	public void setNotificationTypes(List<Integer> category1, List<Integer> category2, List<Integer> category3) {
		trapTypes = new ArrayList<>(category3);
	}

	public boolean isTrapSelected(int type) {
		return trapTypes.contains(type);
	}

	@JsonProperty("General")
	public Map<String, Boolean> getGeneral() { return general; }
	@JsonProperty("General")
	public void setGeneral(Map<String, Boolean> general) { this.general = general; }
	@JsonProperty("DITrigger")
	public Map<String, Boolean> getDITrigger() { return diTrigger; }
	@JsonProperty("DITrigger")
	public void setDITrigger(Map<String, Boolean> diTrigger) { this.diTrigger = diTrigger; }
}
