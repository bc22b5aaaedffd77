/*
 * Classifies host strings as IPv4, IPv6, domain name or invalid, and turns IP literals into raw
 * bytes without any DNS lookup. parseAddressType runs the isIpv6, isIpv4 and isDomain checks in
 * that order. toAddressBytes uses that result to choose parseIpv4Bytes or parseIpv6Bytes, and both
 * rely on the string having already passed the matching check. The 4- or 16-byte arrays feed the
 * loopback, link-local, site-local and multicast tests behind isLocalhost, isLocalIpAddress and
 * isSameAddress. parseMacAddress is a separate parser for six-byte hardware addresses.
 */
package com.obterel.KX.manager.main;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public final class IpAddressUtil {

	private IpAddressUtil() {
	}

	public static AddressType parseAddressType(String input) {
		if (input == null) {
			return AddressType.INVALID;
		}

		String value = input.trim();
		if (value.isEmpty()) {
			return AddressType.INVALID;
		}

		if (isIpv6(value)) {
			return AddressType.IPV6;
		}
		if (isIpv4(value)) {
			return AddressType.IPV4;
		}
		if (isDomain(value)) {
			return AddressType.DOMAIN;
		}
		return AddressType.INVALID;
	}

	public static boolean isIpv4(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		// Limit -1 keeps trailing empty tokens, so 1.2.3. splits into four tokens with an empty
		// last one and is rejected, instead of being cut to three.
		String[] tokens = value.split("\\.", -1);
		if (tokens.length != 4) {
			return false;
		}
		for (String token : tokens) {
			// At most three digits keeps parseInt from overflowing. Leading zeros are accepted, so
			// 010 reads as 10.
			if (token.isEmpty() || token.length() > 3) {
				return false;
			}
			char[] chars = token.toCharArray();
			for (char c : chars) {
				if (!Character.isDigit(c)) {
					return false;
				}
			}
			int part = Integer.parseInt(token);
			if (part < 0 || part > 255) {
				return false;
			}
		}
		return true;
	}

	public static boolean isIpv6(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}
		// Holds the index of the first colon; a string with no colon is never IPv6.
		int colonCount = value.indexOf(':');
		if (colonCount < 0) {
			return false;
		}

		// A zone suffix such as %eth0 is dropped before validation.
		int zoneIndex = value.indexOf('%');
		if (zoneIndex >= 0) {
			value = value.substring(0, zoneIndex);
		}

		if (value.indexOf(":::") >= 0) {
			return false;
		}

		// At most one :: is allowed; the second search starts one character later so it does not
		// find the same pair again.
		int compressionIndex = value.indexOf("::");
		if (compressionIndex != -1 && value.indexOf("::", compressionIndex + 1) != -1) {
			return false;
		}

		String[] tokens = value.split(":", -1);
		int logicalGroups = 0;

		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			// Empty tokens come from :: or from a leading or trailing colon and count as no group.
			if (token.isEmpty()) {
				continue;
			}

			// An embedded dotted IPv4 part is allowed only as the last token and fills two 16-bit
			// groups.
			if (token.indexOf('.') >= 0) {
				if (i != tokens.length - 1) {
					return false;
				}
				if (!isIpv4(token)) {
					return false;
				} else {
					logicalGroups += 2;
				}
				continue;
			}

			if (token.length() > 4) {
				return false;
			}

			char[] chars = token.toCharArray();
			for (char c : chars) {
				if (Character.digit(c, 16) < 0) {
					return false;
				}
			}

			logicalGroups++;
		}

		// Without :: exactly eight groups are needed; with it, fewer than eight. Example: fe80::1
		// gives tokens fe80, empty and 1, so two groups with compression, and it is accepted.
		if (compressionIndex == -1) {
			return logicalGroups == 8;
		}

		return logicalGroups < 8;
	}

	public static boolean isDomain(String value) {
		if (StringUtils.isEmpty(value)) {
			return false;
		}

		if (value.length() > 253) {
			return false;
		}

		for (char c : value.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && c != '-' && c != '.') {
				return false;
			}
		}

		// split without a limit drops trailing empty strings, so a single trailing dot as in
		// example.com. is accepted. A leading dot or two dots in a row produce an empty label and
		// fail.
		for (String label : value.split("\\.")) {
			if (label.isEmpty() || label.length() > 63) {
				return false;
			}

			if (label.startsWith("-") || label.endsWith("-")) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns six bytes or null. Runs of spaces and hyphens are first turned into colons, so
	 * 00-1A-2B-3C-4D-5E and 00 1A 2B 3C 4D 5E parse alike.
	 */
	public static byte[] parseMacAddress(String input) {
		if (StringUtils.isEmpty(input)) {
			return null;
		}

		input = input.trim().toUpperCase().replaceAll("[ ]{1,}", ":");
		input = input.replaceAll("-", ":");

		if (input.contains(":")) {
			String[] tokens = input.split(":");
			if (tokens.length != 6) {
				return null;
			}

			byte[] buffer = new byte[6];
			try {
				for (int i = 0; i < 6; i++) {
					int octet = Integer.parseInt(tokens[i], 16);
					// Tokens of any length parse, so this check is what rejects values such as
					// 1FF. Negatives cannot occur because hyphens were already replaced.
					if (octet < 0 || octet > 0xFF) {
						return null;
					}
					buffer[i] = (byte) octet;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
			return buffer;
		}

		// Bare form: twelve hex characters read two at a time, e.g. 001A2B3C4D5E gives 00 1A 2B 3C
		// 4D 5E.
		if (input.length() == 12) {
			byte[] buffer = new byte[6];
			try {
				for (int i = 0; i <= 10; i += 2) {
					int octet = Integer.parseInt(input.substring(i, i + 2), 16);
					if (octet < 0 || octet > 0xFF) {
						return null;
					}
					buffer[i / 2] = (byte) octet;
				}
			} catch (NumberFormatException ex) {
				return null;
			}
			return buffer;
		}

		return null;
	}

	/**
	 * Precondition: v4 has passed isIpv4. Tokens are indexed without a length check, and parseInt
	 * exceptions are not caught here.
	 */
	private static byte[] parseIpv4Bytes(String v4) {
		if (StringUtils.isEmpty(v4)) {
			return null;
		}
		String[] tokens = v4.split("\\.");
		byte[] buffer = new byte[4];

		for (int i = 0; i < 4; i++) {
			int part = Integer.parseInt(tokens[i]);
			if (part < 0 || part > 255) {
				return null;
			}
			buffer[i] = (byte) part;
		}
		return buffer;
	}

	private static byte[] parseIpv6Bytes(String v6) {
		if (StringUtils.isEmpty(v6)) {
			return null;
		}

		int zoneIndex = v6.indexOf('%');
		if (zoneIndex >= 0) {
			v6 = v6.substring(0, zoneIndex);
		}

		// Limit -1 keeps an empty right side, so a trailing :: still gives two components.
		String[] components = v6.split("::", -1);
		String[] leftTokens = components[0].isEmpty() ? new String[0] : components[0].split(":");
		String[] rightTokens = components.length > 1 && !components[1].isEmpty()
		        ? components[1].split(":") : new String[0];

		int explicitGroups = leftTokens.length + rightTokens.length;
		// A dotted last token on the right fills two groups, so it is counted once more.
		if (rightTokens.length > 0 && rightTokens[rightTokens.length - 1].indexOf(".") > 0) {
			explicitGroups++;
		}
		// Example: fe80::1 gives elisionGroups 6. fe80 fills bytes 0-1, the cursor jumps from 2 to
		// 14, and 1 fills bytes 14-15; skipped bytes keep the array's initial zeros.
		int elisionGroups = 8 - explicitGroups;

		byte[] buffer = new byte[16];
		int cursor = 0;

		for (String token : leftTokens) {
			cursor = parseIpv6Group(buffer, cursor, token);
			if (cursor < 0) {
				return null;
			}
		}

		cursor += elisionGroups * 2;

		for (String token : rightTokens) {
			cursor = parseIpv6Group(buffer, cursor, token);
			if (cursor < 0) {
				return null;
			}
		}

		return buffer;
	}

	/**
	 * Writes one group at offset and returns the next offset, or -1 if the token cannot be placed.
	 * A dotted token must start at byte 12 and writes four bytes. A hex group needs offset at most
	 * 14 and is stored high byte first, so fe80 becomes 0xFE 0x80.
	 */
	private static int parseIpv6Group(byte[] buffer, int offset, String token) {
		if (token.indexOf('.') >= 0) {
			if (offset != 12) {
				return -1;
			}

			byte[] v4Bytes = parseIpv4Bytes(token);
			if (v4Bytes == null) {
				return -1;
			}

			buffer[offset++] = v4Bytes[0];
			buffer[offset++] = v4Bytes[1];
			buffer[offset++] = v4Bytes[2];
			buffer[offset++] = v4Bytes[3];

		} else {
			if (offset > 14) {
				return -1;
			}

			int group = Integer.parseInt(token, 16);
			if (group < 0 || group > 0xFFFF) {
				return -1;
			}

			buffer[offset++] = (byte) ((group >> 8) & 0xFF);
			buffer[offset++] = (byte) (group & 0xFF);
		}
		return offset;
	}

	/**
	 * Returns 4 or 16 bytes for IP literals and null for domains and invalid input; names are
	 * never resolved.
	 */
	public static byte[] toAddressBytes(String host) {
		AddressType type = parseAddressType(host);
		switch (type) {
		case IPV4:
			return parseIpv4Bytes(host.trim());

		case IPV6:
			return parseIpv6Bytes(host.trim());

		default:
			return null;
		}
	}

	/**
	 * Reads only the first two octets: 10.x, 172.16 to 172.31, or 192.168.
	 */
	private static boolean isIpv4Private(byte[] value) {
		int a = value[0] & 0xFF;
		int b = value[1] & 0xFF;

		if (a == 10) {
			return true;
		}
		if (a == 172 && b >= 16 && b <= 31) {
			return true;
		}
		if (a == 192 && b == 168) {
			return true;
		}
		return false;
	}

	/**
	 * Any 127.x.x.x counts for IPv4. Any other array is treated as 16 bytes, and only ::1 matches.
	 */
	private static boolean isLoopbackAddress(byte[] bytes) {
		if (bytes == null) {
			return false;
		}

		if (bytes.length == 4) {
			return (bytes[0] & 0xFF) == 127;
		}

		for (int i = 0; i < 15; i++) {
			if (bytes[i] != 0) {
				return false;
			}
		}
		return bytes[15] == 1;
	}

	/**
	 * The name localhost matches in any case; anything else must be an IP literal, since domains
	 * give null bytes.
	 */
	public static boolean isLocalhost(String addr) {
		if(StringUtils.equalsIgnoreCase(addr, "localhost")) {
			return true;
		}
		byte[] bytes = toAddressBytes(addr);
		if(bytes == null) {
			return false;
		}
		return isLoopbackAddress(bytes);
	}
	
	private static boolean isLinkLocal(byte[] bytes) {
		if (bytes == null) {
			return false;
		}

		if (bytes.length == 4) {
			// IPv4 needs 169.254. IPv6 needs first byte FE and a second byte in 0x80-0xBF, which
			// the 0xC0 mask tests.
			return (bytes[0] == (byte)169) && (bytes[1] == (byte)254);
		} else if (bytes.length == 16) {
			return  ((bytes[0] & 0xFF) == 0xFE) && ((bytes[1] & 0xC0) == 0x80);
		}
		return false;
	}

	private static boolean isSiteLocal(byte[] bytes) {
		if (bytes == null) {
			return false;
		}

		if (bytes.length == 4) {
			return isIpv4Private(bytes);
		} else if ((bytes[0] & 0xfe) == 0xfc) {
			return true;
		} else if (IpAddressUtil.isIpv4MappedIpv6(bytes)) {
			return isIpv4Private(new byte[] {bytes[12], bytes[13], bytes[14], bytes[15]});
		}
		return false;
	}

	private static boolean isMulticast(byte[] bytes) {
		if (bytes == null) {
			return false;
		}

		if (bytes.length == 4) {
			int signedByte = bytes[0] & 0xFF;
			return (signedByte >= 0xE0 && signedByte <= 0xEF);
		} else if (bytes.length == 16) {
			int signedByte = bytes[0] & 0xFF;
			return ((signedByte & 0xff) == 0xff);
		}
		return false;
	}

	/**
	 * True when bytes 0-9 are zero and bytes 10-11 are 0xFF. The array must be non-null and hold
	 * at least 12 bytes.
	 */
	public static boolean isIpv4MappedIpv6(byte[] bytes) {
		for (int i = 0; i < 10; i++) {
			if ((bytes[i] ^ 0) != 0) {
				return false;
			}
		}

		return (bytes[10] == (byte) 0xFF) && (bytes[11] == (byte) 0xFF);
	}

	public static boolean isLocalIpAddress(String hostname, boolean treatLocalhostAsValid, boolean allowLinkLocal,
	        boolean allowSiteLocal, boolean allowAny) {
		try {
			if (StringUtils.isEmpty(hostname)) {
				return false;
			}
			if (treatLocalhostAsValid && StringUtils.equalsIgnoreCase(hostname, "localhost")) {
				return true;
			}

			byte[] ipBytes = toAddressBytes(hostname);
			if (ipBytes == null) {
				return false;
			}

			boolean isLocalhost = isLoopbackAddress(ipBytes);
			if (treatLocalhostAsValid && isLocalhost) {
				return true;
			}

			boolean isLinkLocal = isLinkLocal(ipBytes);
			if (allowLinkLocal && isLinkLocal) {
				return true;
			}

			boolean isSiteLocal = isSiteLocal(ipBytes);

			if (allowSiteLocal && isSiteLocal) {
				return true;
			}

			// Non-literal comparison, so equivalent spellings such as ::0 also match ::.
			boolean isLocal = isSameAddress(hostname, "0.0.0.0", false)
			        || isSameAddress(hostname, "255.255.255.255", false)
			        || isSameAddress(hostname, "::", false)
			        || IpAddressUtil.isMulticast(ipBytes);

			if (allowAny && !isLocal && !isLocalhost && !isLinkLocal && !isSiteLocal) {
				return true;
			}
		} catch (Exception e) {
			System.err.printf(String.format("Failed to check local ip: %s, %s%n", hostname, e.getMessage()));
		}
		return false;
	}

	/**
	 * Compares parsed bytes, so 0:0:0:0:0:0:0:1 equals ::1, while an IPv4 literal never equals its
	 * mapped IPv6 form. The literal flag matters only when a side is not an IP literal: true falls
	 * back to a case-insensitive string comparison.
	 */
	public static boolean isSameAddress(String addr1, String addr2, boolean literal) {
		byte[] address1 = toAddressBytes(addr1);
		byte[] address2 = toAddressBytes(addr2);
		if (address1 == null || address2 == null) {
			return literal ? StringUtils.equalsIgnoreCase(addr1, addr2) : false;
		}
		if (address1.length != address2.length) {
			return false;
		}
		return Arrays.equals(address1, address2);
	}
}
