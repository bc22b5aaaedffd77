/*
 * A link this server opened to a peer server: the same packet handling as an accepted
 * connection, with the connection events going to the bound peer (a redundancy Group) and the
 * close reported to the DeviceConnection that dialed it.
 */
package connection;

import org.eclipse.jetty.io.EndPoint;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.ConnectionEvent;

public class DummyHttpRequest extends AbstractAppConnection {
	private volatile DeviceConnection destination;
	private volatile ConnectedDevice connectedDevice;

	public DummyHttpRequest(EndPoint endpoint, DeviceConnection destination) {
		super(endpoint);
		this.destination = destination;
	}

	public DeviceConnection getDestination() {
		return destination;
	}

	/**
	 * null detaches the link: its close is then no longer reported.
	 */
	public void setDestination(DeviceConnection destination) {
		this.destination = destination;
	}

	@Override
	public ConnectedDevice getConnectedDevice() {
		return connectedDevice;
	}

	@Override
	public void setConnectedDevice(ConnectedDevice device) {
		this.connectedDevice = device;
		onEvent(ConnectionEvent.CONNECT, this);
	}

	@Override
	protected void onEvent(ConnectionEvent event, AbstractAppConnection conn) {
		ConnectedDevice device = connectedDevice;
		if (device != null)
			device.onConnectionEvent(event, this);
	}

	/**
	 * Closes the socket without raising DISCONNECT to the peer.
	 */
	public void release() {
		connectedDevice = null;
		closeEndpoint();
	}

	@Override
	public void onClose() {
		super.onClose();
		DeviceConnection dest = destination;
		if (dest != null)
			dest.onConnectionClosed(this);
		connectedDevice = null;
	}
}
