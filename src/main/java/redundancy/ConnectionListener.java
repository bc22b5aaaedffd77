/*
 * Hears what happens to an outgoing server-to-server link (connection.DeviceConnection) dialed for
 * a peer Group.
 */
package redundancy;

public interface ConnectionListener {
	void onConnected(Group peer);

	void onConnectFailed(Group peer);

	void onDisconnected(Group peer);
}
