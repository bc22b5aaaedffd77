/*
 * Hex text for raw ids: each byte becomes two upper-case digits, the form device ids take
 * throughout the manager (for example "FFFFFFFFFFFFFFFF").
 */
package support;

import encoding.StringUtils2;

public final class HexUtil {
	private HexUtil() {
	}

	public static String toHex(byte[] data) {
		return StringUtils2.toHexString(data);
	}
}
