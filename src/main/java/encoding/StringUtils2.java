/*
 * Byte, hex-id, text and version conversions of the device protocol and the server. Device ids are
 * 8 raw bytes on the wire and 16 upper-case hex characters in the server.
 */
package encoding;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jetty.util.MultiMap;
import org.slf4j.LoggerFactory;

public class StringUtils2 {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final long YEAR_2000_SECONDS = 946684800L;

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean areEqual(String a, String b) {
		return isEqual(a, b);
	}

	public static boolean matches(byte[] a, byte[] b) {
		return java.util.Arrays.equals(a, b);
	}

	public static String getOrDefault(Map<String, String> map, String key, String def) {
		String v = (map == null) ? null : map.get(key);
		return v == null ? def : v;
	}

	/** Upper-case hex of all bytes, e.g. {0x12,0xAB} gives "12AB"; null gives null. */
	public static String toHexString(byte[] b) {
		if (b == null)
			return null;
		char[] out = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			out[i * 2] = HEX[(b[i] >> 4) & 0xF];
			out[i * 2 + 1] = HEX[b[i] & 0xF];
		}
		return new String(out);
	}

	public static String bytesToString(byte[] b) {
		return toHexString(b);
	}

	public static String toIdString(byte[] b) {
		return toHexString(b);
	}

	public static String toText(byte[] b) {
		return toHexString(b);
	}

	public static String decode(byte[] b) {
		return toHexString(b);
	}

	public static String fromBytes(byte[] b) {
		return toHexString(b);
	}

	public static String normalizeId(byte[] b) {
		return toHexString(b);
	}

	public static String toHex(byte[] b) {
		return toHexString(b);
	}

	/** Hex text to bytes; an odd length is read as if it had a leading 0, and a non-hex digit counts as 0. */
	public static byte[] fromHexString(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if ((s.length() & 1) != 0)
			s = "0" + s;
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(i * 2), 16);
			int lo = Character.digit(s.charAt(i * 2 + 1), 16);
			out[i] = (byte) (((hi < 0 ? 0 : hi) << 4) | (lo < 0 ? 0 : lo));
		}
		return out;
	}

	/** Hex id to exactly len bytes: a shorter id is padded with leading zero bytes, a longer one keeps its last len bytes. */
	public static byte[] toBytes(String hexId, int len) {
		byte[] raw = fromHexString(hexId == null ? "" : hexId);
		byte[] out = new byte[len];
		int n = Math.min(len, raw.length);
		System.arraycopy(raw, raw.length - n, out, len - n, n);
		return out;
	}

	public static byte[] toBytes(String hexId) {
		return toBytes(hexId, 8);
	}

	/** The UTF-8 bytes of the text; null gives an empty array. */
	public static byte[] stringToBytes(String s) {
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
	}

	/** 8 bytes big-endian: device time, seconds since 2000-01-01 plus the local offset (as HeartBeat sends it). */
	public static byte[] dateToBytes(Date date) {
		long v = date.getTime() / 1000 - YEAR_2000_SECONDS + getTimeOffset();
		byte[] out = new byte[8];
		for (int i = 7; i >= 0; i--, v >>>= 8)
			out[i] = (byte) v;
		return out;
	}

	public static byte[] concat(byte[] a, byte[] b) {
		byte[] out = new byte[a.length + b.length];
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] concat(T[] a, T[] b) {
		if (a == null)
			return b;
		if (b == null)
			return a;
		T[] out = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, out, 0, a.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** "x.y.z" to an int with one byte per part, e.g. "1.2.3" gives 0x010203; parts that are not numbers count as 0. */
	public static int parseVersion(String version) {
		int v = 0;
		if (version == null)
			return 0;
		String[] parts = version.trim().split("\\.");
		for (int i = 0; i < parts.length && i < 4; i++) {
			int p;
			try {
				p = Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
			} catch (NumberFormatException e) {
				p = 0;
			}
			v = (v << 8) | (p & 0xFF);
		}
		return v;
	}

	/** Adds each "key=value" line to the map; lines without '=' are skipped. */
	public static void parseLines(String[] lines, MultiMap<String> map) {
		for (String line : lines) {
			int eq = line.indexOf('=');
			if (eq > 0)
				map.add(line.substring(0, eq).trim(), line.substring(eq + 1));
		}
	}

	/** Hex dump of the first maxLen bytes (0 = all), space separated, or as \xHH escapes; "..." marks a cut. */
	public static String formatBytes(byte[] b, int maxLen, boolean escape) {
		if (b == null)
			return "";
		int n = (maxLen <= 0) ? b.length : Math.min(maxLen, b.length);
		StringBuilder sb = new StringBuilder(n * 3);
		for (int i = 0; i < n; i++) {
			if (escape)
				sb.append("\\x");
			else if (i > 0)
				sb.append(' ');
			sb.append(HEX[(b[i] >> 4) & 0xF]).append(HEX[b[i] & 0xF]);
		}
		if (n < b.length)
			sb.append("...");
		return sb.toString();
	}

	/** Hex dump, 16 bytes a line. */
	public static String dump(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int off = 0; b != null && off < b.length; off += 16) {
			byte[] line = java.util.Arrays.copyOfRange(b, off, Math.min(off + 16, b.length));
			sb.append(String.format("%04X: ", off)).append(formatBytes(line, 0, false)).append("\r\n");
		}
		return sb.toString();
	}

	public static String shortsToString(short[] values) {
		return java.util.Arrays.toString(values);
	}

	public static String identityString(Object o) {
		return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}

	/** "name(id)", or the id alone when there is no name. */
	public static String formatDeviceName(String name, String id) {
		return isEmpty(name) ? id : name + "(" + id + ")";
	}

	/** Offset of the local time zone from UTC now, in seconds. */
	public static long getTimeOffset() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
	}

	public static boolean isDebugEnabled() {
		return LoggerFactory.getLogger(StringUtils2.class).isDebugEnabled();
	}

	/** The current time as an HTTP date, so a reply carrying it expires at once. */
	public static String getExpiresHeader() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	/**
	 * Deletes the files in dir older than the given days whose names end with suffix, start with
	 * prefix and contain infix.
	 */
	public static void cleanupOldFiles(String dir, int days, String suffix, String prefix, String infix) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		long limit = System.currentTimeMillis() - days * 86400000L;
		for (File f : files) {
			String n = f.getName();
			if (f.isFile() && n.endsWith(suffix) && n.startsWith(prefix) && n.contains(infix) && f.lastModified() < limit)
				f.delete();
		}
	}
}
