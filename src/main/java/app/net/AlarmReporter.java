/*
 * Diagnostic trace of the server: keeps the latest messages in memory (events always, packets
 * only while the debug level is above 0) and writes them into a zip file on request. Packet
 * payloads are decoded with the formats MessageContext knows.
 */
package app.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AlarmReporter {
	private static final Logger logger = Log.getLogger(AlarmReporter.class);
	private static final AlarmReporter instance = new AlarmReporter();
	private static final int MAX_MESSAGES = 10000;

	private final MessageContext context = new MessageContext();
	private final ArrayDeque<Message> messages = new ArrayDeque<Message>();
	private volatile int debugLevel = 0;

	public static AlarmReporter getInstance() {
		return instance;
	}

	/**
	 * Level 0 traces events only, 1 also packets, 2 also dumps packet data in the debug log.
	 */
	public void setDebugLevel(String level) {
		int value = 0;
		try {
			value = Integer.parseInt(level == null ? "0" : level.trim());
		} catch (NumberFormatException e) {
			logger.debug("Invalid debug level {}", level);
		}
		debugLevel = Math.max(0, value);
		AbstractAppConnection.sDebugPrintLevel = debugLevel > 1 ? 1 : 0;
		UdpEndpoint.sDebugPrintLevel = debugLevel > 1 ? 1 : 0;
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public void tracePacket(String direction, String localAddr, int localPort, String remoteAddr, int remotePort,
			Packet packet) {
		if (debugLevel > 0)
			add(new Message(direction, localAddr, localPort, remoteAddr, remotePort, packet));
	}

	public void traceDatagram(String direction, String localAddr, int localPort, DatagramPacket packet) {
		if (debugLevel > 0)
			add(new Message(direction, localAddr, localPort, packet));
	}

	public void traceMessage(String direction, String localAddr, int localPort, String remoteAddr, int remotePort,
			String title) {
		if (debugLevel > 0)
			add(new Message(direction, localAddr, localPort, remoteAddr, remotePort, title));
	}

	public void recordCommand(String localAddr, int localPort, String remoteAddr, int remotePort, int cmd) {
		ConnectionTracker.getInstance().recordCommand(localAddr, localPort, remoteAddr, remotePort, cmd);
	}

	public void recordStatus(String localAddr, int localPort, String remoteAddr, int remotePort, String status) {
		ConnectionTracker.getInstance().updateConnection(localAddr, localPort, remoteAddr, remotePort, status);
	}

	/**
	 * Records an event of the given source; attributes are key/value pairs.
	 */
	public void report(String source, String title, String... attributes) {
		add(new Message(source, title, attributes));
	}

	public void reportAlarm(String source, String title, String... attributes) {
		report(source, title, attributes);
	}

	private void add(Message message) {
		message.setDecoder(context.getDecoder(message.getCommand()));
		synchronized (messages) {
			messages.addLast(message);
			while (messages.size() > MAX_MESSAGES)
				messages.removeFirst();
		}
	}

	/**
	 * Writes the traced messages (one JSON object a line) and the connection table into a zip in
	 * the temporary directory and returns its path; "" when nothing was traced or writing failed.
	 */
	public static String getPacketsInZip() {
		List<Message> copy;
		synchronized (instance.messages) {
			copy = new ArrayList<Message>(instance.messages);
		}
		if (copy.isEmpty())
			return "";
		File file = new File(System.getProperty("java.io.tmpdir"), "packets.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("packets.json"));
			long seq = 0;
			for (Message m : copy)
				zip.write((m.toJson(++seq) + "\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("connections.txt"));
			zip.write(ConnectionTracker.getInstance().dump().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			logger.warn("Cannot write {}: {}", file, e.toString());
			return "";
		}
		return file.getAbsolutePath();
	}
}
