/*
 * Probes every IPv4 address of a range with one UDP datagram and collects the replies, as the
 * discoverers do.
 */
package discovery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AddressRange {
	static final int REPLY_WAIT_MS = 3000;
	static final int HTTP_TIMEOUT_MS = 3000;

	private AddressRange() {
	}

	static long toLong(String ip) throws IOException {
		byte[] b = InetAddress.getByName(ip.trim()).getAddress();
		if (b.length != 4) {
			throw new IOException("Not an IPv4 address: " + ip);
		}
		return ((b[0] & 0xFFL) << 24) | ((b[1] & 0xFFL) << 16) | ((b[2] & 0xFFL) << 8) | (b[3] & 0xFFL);
	}

	static InetAddress toAddress(long v) throws IOException {
		return InetAddress.getByAddress(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
	}

	/**
	 * Sends the payload to port on each address from startIp to endIp (an empty endIp probes
	 * startIp alone) and returns the first reply of each address that answers, by address.
	 */
	static Map<String, String> probe(String startIp, String endIp, int port, byte[] payload) throws IOException {
		long first = toLong(startIp);
		long last = endIp == null || endIp.trim().isEmpty() ? first : toLong(endIp);
		Map<String, String> replies = new LinkedHashMap<String, String>();
		try (DatagramSocket socket = new DatagramSocket()) {
			for (long v = Math.min(first, last); v <= Math.max(first, last); v++) {
				try {
					socket.send(new DatagramPacket(payload, payload.length, toAddress(v), port));
				} catch (IOException e) {
					// an unreachable address does not stop the scan
				}
			}
			long end = System.currentTimeMillis() + REPLY_WAIT_MS;
			byte[] buf = new byte[65535];
			while (true) {
				int left = (int) (end - System.currentTimeMillis());
				if (left <= 0) {
					break;
				}
				socket.setSoTimeout(left);
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(p);
				} catch (SocketTimeoutException e) {
					break;
				}
				String from = p.getAddress().getHostAddress();
				if (!replies.containsKey(from)) {
					replies.put(from, new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				}
			}
		}
		return replies;
	}

	/** POSTs body (SOAP) when given, else GETs, and returns the response text. */
	static String http(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(HTTP_TIMEOUT_MS);
		c.setReadTimeout(HTTP_TIMEOUT_MS);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	/** Text of the first element with this local name, whatever its namespace prefix; "" if none. */
	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}
}
