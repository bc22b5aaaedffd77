/*
 * TLS connector of the device, SDK and server ports: after the TLS layer, every accepted socket
 * becomes an AcceptedConnection like on the plain device port.
 */
package app.net;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class LockTestThreadOne extends SslSelectChannelConnector {
	public LockTestThreadOne(SslContextFactory sslContextFactory) {
		super(sslContextFactory);
	}

	@Override
	protected AsyncConnection newPlainConnection(SocketChannel channel, AsyncEndPoint endpoint) {
		return AcceptedConnection.accept(this, endpoint);
	}

	/**
	 * Idle expiry goes to the device connection, as on the plain port (lost, then closed after the
	 * retries), instead of closing the TLS link at once.
	 */
	@Override
	protected SslConnection newSslConnection(AsyncEndPoint endpoint, SSLEngine engine) {
		return new SslConnection(engine, endpoint) {
			@Override
			public void onIdleExpired(long idleForMs) {
				getSslEndPoint().getConnection().onIdleExpired(idleForMs);
			}
		};
	}
}
