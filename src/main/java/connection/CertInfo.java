/*
 * Dials peer servers for DeviceConnection: a non-blocking connect registered with Jetty's selector,
 * a TLS layer (client mode, the server's SslContextFactory) for secure destinations, and a
 * DummyHttpRequest on top. The outcome goes back to the DeviceConnection: handleConnected,
 * handleError, and onConnectionClosed from the link.
 */
package connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.io.ConnectedEndPoint;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.nio.AsyncConnection;
import org.eclipse.jetty.io.nio.SelectChannelEndPoint;
import org.eclipse.jetty.io.nio.SelectorManager;
import org.eclipse.jetty.io.nio.SslConnection;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import com.obterel.KX.manager.main.ServerMain;

public class CertInfo extends SelectorManager {
	private static final Logger LOG = Log.getLogger(CertInfo.class);
	private final QueuedThreadPool threads;

	CertInfo(QueuedThreadPool threads) {
		this.threads = threads;
	}

	public void connect(DeviceConnection destination) throws IOException {
		SocketChannel channel = SocketChannel.open();
		try {
			channel.configureBlocking(false);
			channel.socket().setTcpNoDelay(true);
			channel.connect(new InetSocketAddress(destination.getAddress().getHost(), destination.getAddress().getPort()));
			register(channel, destination);
		} catch (IOException | RuntimeException e) {
			channel.close();
			throw e;
		}
	}

	@Override
	public boolean dispatch(Runnable task) {
		return threads.dispatch(task);
	}

	@Override
	protected SelectChannelEndPoint newEndPoint(SocketChannel channel, SelectSet selectSet, SelectionKey key)
			throws IOException {
		DeviceConnection destination = (DeviceConnection) key.attachment();
		SelectChannelEndPoint endpoint = new SelectChannelEndPoint(channel, selectSet, key, (int) getMaxIdleTime());
		AsyncEndPoint appEndpoint = endpoint;
		if (destination.isSecure()) {
			SslContextFactory factory = ServerMain.getWebConfig().getSslContextFactory();
			try {
				if (!factory.isStarted())
					factory.start();
			} catch (Exception e) {
				throw new IOException("Cannot start the SSL context", e);
			}
			SSLEngine engine = factory.newSslEngine(destination.getAddress().getHost(), destination.getAddress().getPort());
			engine.setUseClientMode(true);
			SslConnection ssl = new SslConnection(engine, endpoint);
			appEndpoint = ssl.getSslEndPoint();
			endpoint.setConnection(ssl);
		}
		appEndpoint.setConnection(newConnection(channel, appEndpoint, destination));
		return endpoint;
	}

	@Override
	public AsyncConnection newConnection(SocketChannel channel, AsyncEndPoint endpoint, Object attachment) {
		return new DummyHttpRequest(endpoint, (DeviceConnection) attachment);
	}

	@Override
	protected void endPointOpened(SelectChannelEndPoint endpoint) {
		DummyHttpRequest link = linkOf(endpoint);
		if (link != null && link.getDestination() != null)
			link.getDestination().handleConnected(link);
	}

	@Override
	protected void endPointClosed(SelectChannelEndPoint endpoint) {
		endpoint.getConnection().onClose();
	}

	/**
	 * Peer links never change their protocol.
	 */
	@Override
	protected void endPointUpgraded(ConnectedEndPoint endpoint, Connection oldConnection) {
	}

	@Override
	protected void connectionFailed(SocketChannel channel, Throwable error, Object attachment) {
		LOG.debug("Connection to {} failed: {}", attachment, error.toString());
		if (attachment instanceof DeviceConnection)
			((DeviceConnection) attachment).handleError(error);
	}

	private static DummyHttpRequest linkOf(SelectChannelEndPoint endpoint) {
		Connection c = endpoint.getConnection();
		if (c instanceof SslConnection)
			c = ((SslConnection) c).getSslEndPoint().getConnection();
		return c instanceof DummyHttpRequest ? (DummyHttpRequest) c : null;
	}
}
