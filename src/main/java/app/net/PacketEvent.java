/*
 * One received datagram and the server it came in on; replies go back through that server's
 * socket.
 */
package app.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.EventObject;

import encoding.StringUtils2;

public class PacketEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final transient DatagramPacket packet;

	public PacketEvent(UdpServer server, DatagramPacket packet) {
		super(server);
		this.packet = packet;
	}

	public DatagramPacket getPacket() {
		return packet;
	}

	public UdpServer getUdpServer() {
		return (UdpServer) getSource();
	}

	/**
	 * Sender, length and the data as hex, for the log.
	 */
	public String getPacketAsString() {
		byte[] data = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
		return "UDP " + packet.getSocketAddress() + " length=" + data.length + " data=" + StringUtils2.toHex(data);
	}

	/**
	 * Sends a datagram as it is; the received one goes back to its sender (echo).
	 */
	public void send(DatagramPacket datagram) throws IOException {
		sendDatagram(datagram);
	}

	public void sendDatagram(DatagramPacket datagram) throws IOException {
		getUdpServer().sendDatagram(datagram);
	}
}
