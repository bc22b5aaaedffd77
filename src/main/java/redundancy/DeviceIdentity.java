/*
 * The identity (host address) this manager presents to devices and peers. It is kept in the
 * settings store under DEVICE_IDENTITY; save and restore carry it across a database restore, which
 * would otherwise replace it with the backup's value.
 */
package redundancy;

import com.obterel.KX.manager.main.ServerMain;

public class DeviceIdentity {
	private static final String KEY = "DEVICE_IDENTITY";

	/** The stored identity, or null when none is stored. */
	public static String get() {
		return ServerMain.getLogStore().getSetting(KEY);
	}

	public static void set(String identity) {
		ServerMain.getLogStore().saveSetting(KEY, identity);
	}

	public static String getChannelId() {
		return get();
	}

	/** The first 12 hex digits of the manager id, which a server id extends with "0000". */
	public static String getSerialId() {
		String id = ServerMain.getLogStore().getSetting("MANAGERID");
		return (id == null || id.length() < 12) ? "" : id.substring(0, 12);
	}

	public static String save() {
		return get();
	}

	public static void restore(String identity) {
		set(identity);
	}
}
