/*
 * Plain TCP connector of the device port: every accepted socket becomes an AcceptedConnection,
 * which reads device packets and is registered with the device manager.
 */
package app.net;

import java.nio.channels.SocketChannel;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

public class ServerItem extends SelectChannelConnector {
	@Override
	protected AsyncConnection newConnection(SocketChannel channel, AsyncEndPoint endpoint) {
		return AcceptedConnection.accept(this, endpoint);
	}
}
