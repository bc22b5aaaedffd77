/*
 * A link this server opened to a peer server: an AcceptedConnection like the ones the server
 * accepts, since packet handlers take every connection as one, with the connection events going
 * to the bound peer (a redundancy Group) and the close reported to the DeviceConnection that
 * dialed it.
 */
package connection;

import org.eclipse.jetty.io.EndPoint;

import app.net.AcceptedConnection;

public class DummyHttpRequest extends AcceptedConnection {
	private volatile DeviceConnection destination;

	public DummyHttpRequest(EndPoint endpoint, DeviceConnection destination) {
		super(destination, endpoint);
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

	/**
	 * Closes the socket without raising DISCONNECT to the peer.
	 */
	public void release() {
		connectedDevice = null;
		closeEndpoint();
	}

	@Override
	public void onClose() {
		DeviceConnection dest = destination;
		super.onClose();
		if (dest != null)
			dest.onConnectionClosed(this);
	}
}
