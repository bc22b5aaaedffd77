/*
 * The UDP listener of the device discovery port. Every datagram is copied, because the receiver
 * reuses one buffer, and handed to each listener as a PacketEvent, through which replies leave
 * from the listening socket.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UdpServer extends MulticastUdpReceiver {
	private static final Logger log = Log.getLogger(UdpServer.class);
	private final List<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();
	private volatile int port;

	public UdpServer() {
		super(0);
	}

	/**
	 * Takes effect at the next start.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public int getPort() {
		return port;
	}

	public void addListener(PacketListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onPacket(DatagramPacket packet) {
		byte[] copy = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), copy, 0, copy.length);
		DatagramPacket received = new DatagramPacket(copy, copy.length, packet.getAddress(), packet.getPort());
		for (PacketListener listener : listeners) {
			try {
				listener.onPacket(new PacketEvent(this, received));
			} catch (RuntimeException e) {
				log.warn("UDP listener failed on a datagram from {}: {}", packet.getSocketAddress(), e.toString());
			}
		}
	}

	void sendDatagram(DatagramPacket datagram) throws IOException {
		ConnectionTracker.getInstance().recordPacket("outbound", "0.0.0.0", port, datagram);
		send(datagram);
	}
}
