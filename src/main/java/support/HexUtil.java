/*
 * Hex text for raw ids: each byte becomes two upper-case digits, the form device ids take
 * throughout the manager (for example "FFFFFFFFFFFFFFFF").
 */
package support;

public final class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {
	}

	public static String toHex(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[data[i] & 0xF];
		}
		return new String(out);
	}
}
