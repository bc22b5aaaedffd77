/*
 * A link that carries packets: a TCP connection (AbstractAppConnection) or one received datagram
 * (UdpEndpoint). Handlers reply through it, and devices are bound to it.
 */
package app.net;

import java.io.IOException;

import connect.AppConnection;

public interface ConnectionEvents extends AppConnection {

	/**
	 * Sends the packet after adding the task to the tasks waiting for a reply.
	 */
	void sendWithCallback(ExpiringTask task, Packet packet) throws IOException;

	default void sendWithTask(ExpiringTask task, Packet packet) throws IOException {
		sendWithCallback(task, packet);
	}

	@Override
	default void sendWithResponse(ExpiringTask task, Packet packet) throws IOException {
		sendWithCallback(task, packet);
	}

	default void write(Packet packet) throws IOException {
		send(packet);
	}

	/**
	 * Binds a device; a link that cannot carry a device (a datagram) ignores it.
	 */
	default void setConnectedDevice(ConnectedDevice device) {
	}

	/**
	 * Closes the link; a datagram has nothing to close.
	 */
	default void shutdown() {
	}

	default void close() {
		shutdown();
	}
}
