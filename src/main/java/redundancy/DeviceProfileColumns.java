/*
 * The real statuses of one manager slot in ServerGroup: selfStatus is what this server is toward
 * that peer, peerStatus is the real status the peer last broadcast (PeerRegistry). The codes:
 * -1 unknown, 0 none, 1 offline (not heard for 3 s), 2 started, 3 negotiating, 4 online,
 * 5-7 standby, 9-11 waiting for the active one, 12 preparing to work (REAL_ACTIVE_PREPARE),
 * 13-15 working; within each triple the first is the primary in primary mode, the second a
 * master, the third a slave.
 */
package redundancy;

public class DeviceProfileColumns {
	public int selfStatus = 0;
	public int peerStatus = -1;

	public static boolean isWorking(int status) {
		return status >= 13 && status <= 15;
	}

	public static boolean isStandby(int status) {
		return status >= 5 && status <= 7;
	}

	public static boolean isWaiting(int status) {
		return status >= 9 && status <= 11;
	}

	/** Working, or about to work: no other manager may start working meanwhile. */
	public static boolean isRealActive(int status) {
		return status >= 12 && status <= 15;
	}

	/** Never heard of, or not heard for longer than the heartbeat timeout. */
	public static boolean isOffline(int status) {
		return status < 0 || status == 1;
	}

	public static boolean isOnline(int status) {
		return !isOffline(status);
	}
}
