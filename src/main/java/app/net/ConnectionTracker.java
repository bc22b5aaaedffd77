/*
 * Table of the open device connections for diagnostics: per connection the last state word
 * (ACPT, CLOZ, TIME, the byte count of the last read...), the last command and the packet count.
 * A connection leaves the table when it goes AWAY. Connection and datagram records go to the
 * AlarmReporter trace.
 */
package app.net;

import java.net.DatagramPacket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionTracker {
	private static final ConnectionTracker instance = new ConnectionTracker();

	private static final class Entry {
		volatile String state = "";
		volatile long stateTime;
		volatile int lastCmd = -1;
		volatile long packets;
	}

	private final Map<String, Entry> connections = new ConcurrentHashMap<String, Entry>();

	public static ConnectionTracker getInstance() {
		return instance;
	}

	private static String key(String localAddr, int localPort, String remoteAddr, int remotePort) {
		return localAddr + ":" + localPort + " <- " + remoteAddr + ":" + remotePort;
	}

	private Entry entry(String key) {
		Entry e = connections.get(key);
		if (e == null) {
			e = new Entry();
			Entry old = ((ConcurrentHashMap<String, Entry>) connections).putIfAbsent(key, e);
			if (old != null)
				e = old;
		}
		return e;
	}

	public void updateConnection(String localAddr, int localPort, String remoteAddr, int remotePort, String state) {
		String key = key(localAddr, localPort, remoteAddr, remotePort);
		if ("AWAY".equals(state)) {
			connections.remove(key);
			return;
		}
		Entry e = entry(key);
		e.state = state;
		e.stateTime = System.currentTimeMillis();
	}

	public void recordCommand(String localAddr, int localPort, String remoteAddr, int remotePort, int cmd) {
		Entry e = entry(key(localAddr, localPort, remoteAddr, remotePort));
		e.lastCmd = cmd;
		e.packets++;
	}

	public void recordConnection(String direction, String localAddr, int localPort, String remoteAddr, int remotePort,
			String title) {
		AlarmReporter.getInstance().traceMessage(direction, localAddr, localPort, remoteAddr, remotePort, title);
	}

	public void recordPacket(String direction, String localAddr, int localPort, DatagramPacket packet) {
		AlarmReporter.getInstance().traceDatagram(direction, localAddr, localPort, packet);
	}

	/**
	 * One line per open connection.
	 */
	public String dump() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Entry> c : connections.entrySet()) {
			Entry e = c.getValue();
			sb.append(c.getKey()).append(" state=").append(e.state).append('@').append(fmt.format(new Date(e.stateTime)))
					.append(" lastCmd=0x").append(Integer.toHexString(e.lastCmd)).append(" packets=").append(e.packets)
					.append('\n');
		}
		return sb.toString();
	}
}
