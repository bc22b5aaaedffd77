/*
 * What a command needs of the link a packet came on: send on it, send and register the handler of
 * the reply, and know the addresses and the device bound to it. app.net.ConnectionEvents extends
 * it with the rest of a connection's operations.
 */
package connect;

import java.io.IOException;

import app.net.ConnectedDevice;
import app.net.ExpiringTask;
import app.net.Packet;

public interface AppConnection {
	void send(Packet packet) throws IOException;

	/**
	 * Sends the packet after registering task, which then gets the reply (command + 1).
	 */
	void sendWithResponse(ExpiringTask task, Packet packet) throws IOException;

	String getRemoteAddr();

	String getLocalAddr();

	ConnectedDevice getConnectedDevice();
}
