/*
 * Test code: a minimal KVM device stand-in (PROTOCOL.md §6). It connects over TLS to the device
 * port on localhost, frames packets with the 16-byte header (1B 24 B2 B3, sequence, timestamp,
 * options, length), announces itself with 0x200, answers 0x202 with its properties and any other even
 * command with cmd+1 and rc 0, can send heartbeats (0x218), and keeps every frame the server sent.
 */
package app.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class DeviceStandIn implements AutoCloseable {
	public static final int TX = 0x0101, RX = 0x0201;
	public final byte[] id;
	public final LinkedBlockingQueue<ByteBuffer> received = new LinkedBlockingQueue<>();
	/** The command of every frame received, in order. */
	public final List<Integer> seen = new CopyOnWriteArrayList<>();
	private final Socket socket;
	private final OutputStream out;
	/** The answer to a property read (0x202), "Key=Value\\" entries. */
	public volatile String properties = "";
	private int heartbeats;
	private volatile boolean beating;

	/** from: the local (loopback) address to connect from, or null for any. */
	public DeviceStandIn(int port, InetAddress from, byte[] id) throws Exception {
		this(InetAddress.getLoopbackAddress(), port, from, id);
	}

	public DeviceStandIn(InetAddress to, int port, InetAddress from, byte[] id) throws Exception {
		this.id = id;
		socket = trustAll().getSocketFactory().createSocket(to, port, from, 0); // the device port speaks TLS
		out = socket.getOutputStream();
		Thread reader = new Thread(this::readLoop, "stand-in " + hex(id));
		reader.setDaemon(true);
		reader.start();
	}

	/** A TLS context that trusts the server's self-signed key. */
	public static SSLContext trustAll() throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		} }, null);
		return tls;
	}

	/** Sends one frame: header with the given options, then cmd and payload. */
	public synchronized void send(int options, int cmd, byte[] payload) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(18 + payload.length);
		b.put(new byte[] { 0x1b, 0x24, (byte) 0xb2, (byte) 0xb3 }).putInt(1).putInt(0).putShort((short) options)
				.putShort((short) (2 + payload.length)).putShort((short) cmd).put(payload);
		out.write(b.array());
		out.flush();
	}

	/** 0x200: I2 devType I4 hw I4 fw D8 devId S32 devName D4 ipAddr I4 st200. */
	public void handshake(int options, int devType, String name) throws IOException {
		send(options, 0x200, ByteBuffer.allocate(58).putShort((short) devType).putInt(1).putInt(2).put(id)
				.put(text(name, 32)).put(new byte[] { 127, 0, 0, 1 }).putInt(0).array());
	}

	/** 0x300: S32 username S32 password. */
	public void login(String user, String password) throws IOException {
		send(0, 0x300, ByteBuffer.allocate(64).put(text(user, 32)).put(text(password, 32)).array());
	}

	public void heartbeat(int sequence) throws IOException {
		send(0, 0x218, ByteBuffer.allocate(12).putInt(sequence).putLong(System.currentTimeMillis() / 1000 - 946684800L).array());
	}

	/** Sends a heartbeat every 500 ms until stopBeating or close. */
	public void startBeating() {
		beating = true;
		Thread t = new Thread(() -> {
			try {
				while (beating) {
					heartbeat(++heartbeats);
					Thread.sleep(500);
				}
			} catch (Exception e) {
				beating = false;
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stopBeating() {
		beating = false;
	}

	/** The next received frame's data (cmd first) whose cmd is the given one; null on timeout. */
	public ByteBuffer await(int cmd, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (ByteBuffer b; (b = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if ((b.getShort(0) & 0xffff) == cmd)
				return b;
		return null;
	}

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int pre = in.readInt();
				if (pre != 0x1b24b2b3)
					throw new IOException("preamble " + Integer.toHexString(pre));
				in.readInt();
				in.readInt();
				in.readShort();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				ByteBuffer b = ByteBuffer.wrap(data);
				received.add(b);
				int cmd = b.getShort(0) & 0xffff;
				seen.add(cmd);
				if (cmd == 0x202) {
					byte[] text = properties.getBytes(StandardCharsets.UTF_8);
					send(0, 0x203, ByteBuffer.allocate(4 + text.length).putShort((short) 0).putShort((short) text.length).put(text).array());
				}
				else if ((cmd & 1) == 0 && cmd != 0x218)
					send(0, cmd + 1, new byte[2]);
			}
		} catch (IOException e) {
			received.add(ByteBuffer.allocate(0));
		}
	}

	/** True once the server closed the socket (an empty frame marks the end). */
	public boolean closedByServer(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (ByteBuffer b; (b = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (b.capacity() == 0)
				return true;
		return false;
	}

	@Override
	public void close() throws IOException {
		beating = false;
		socket.close();
	}

	/**
	 * A receiver on a test host of its own: waits on UDP 9110 for the manager's scan (260), then
	 * registers over TCP at the address and port the scan names (D8 id given as hex in args[0]).
	 */
	public static void main(String[] args) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		try (DatagramSocket udp = new DatagramSocket(9110)) {
			do
				udp.receive(p);
			while (p.getLength() < 74 || ByteBuffer.wrap(p.getData()).getShort(16) != 260);
		}
		ByteBuffer scan = ByteBuffer.wrap(p.getData(), 18 + 50, 6);
		byte[] ip = new byte[4];
		scan.get(ip);
		DeviceStandIn d = new DeviceStandIn(InetAddress.getByAddress(ip), scan.getShort() & 0xffff, null,
				ByteBuffer.allocate(8).putLong(Long.parseUnsignedLong(args[0], 16)).array());
		d.handshake(0, RX, "scanned-" + args[0]);
		d.startBeating();
		Thread.sleep(Long.MAX_VALUE);
	}

	public static byte[] text(String s, int n) {
		byte[] b = new byte[n];
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, b, 0, Math.min(n, t.length));
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}
}
