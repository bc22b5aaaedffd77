/*
 * The per-device objects (ManagedObject) of the device tables, by column OID string.
 */
package app.snmp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tables {
	private static final Map<String, ManagedObject> objects = new ConcurrentHashMap<String, ManagedObject>();

	private Tables() {
	}

	public static Map<String, ManagedObject> getObjectMap() {
		return objects;
	}
}
