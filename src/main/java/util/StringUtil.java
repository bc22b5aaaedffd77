/*
 * String and id helpers of the device classes. Ids are 16 hex characters in the server and 8 raw
 * bytes on the wire; integer ids (presets) take the same 16-hex-digit form.
 */
package util;

import java.util.Arrays;

import encoding.StringUtils2;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsSafe(Object a, Object b) {
		return isEqual(a, b);
	}

	public static byte[] toBytes(String id) {
		return StringUtils2.toBytes(id, 8);
	}

	public static byte[] idToBytes(String id) {
		return toBytes(id);
	}

	/** The 8 id bytes, or null for a missing id. */
	public static byte[] toIdBytes(String id) {
		return isBlank(id) ? null : toBytes(id);
	}

	public static String bytesToId(byte[] b) {
		return StringUtils2.toHexString(b);
	}

	/** An integer id as 16 hex digits, e.g. 42 gives "000000000000002A". */
	public static String formatId(int id) {
		return String.format("%016X", id & 0xFFFFFFFFL);
	}

	/** Inverse of formatId(int). */
	public static int parseId(String id) {
		return (int) Long.parseLong(id.trim(), 16);
	}

	/** The id as it follows a name in a display name: "[id]". */
	public static String formatId(String id) {
		return "[" + id + "]";
	}

	public static String formatForLog(String name, String id) {
		return (isBlank(name) ? "" : name) + formatId(id);
	}

	public static String[] concat(String[] a, String[] b) {
		return StringUtils2.concat(a, b);
	}

	public static String[] concatArrays(String[] a, String[] b) {
		return concat(a, b);
	}

	public static String format(short[] values) {
		return Arrays.toString(values);
	}
}
