/*
 * Builds a manager id from this host: the first MAC address as 12 hex digits followed by "0000",
 * the same form as the server id. Null when the host has no MAC address.
 */
package com.obterel.KX.manager.main;

import encoding.StringUtils2;

public class ManagerIdGenerator {
	public static String generate() {
		byte[] mac = CrossPlatformIpChangeMonitor.getFirstMacAddr();
		return (mac == null || mac.length != 6) ? null : StringUtils2.toHexString(mac) + "0000";
	}
}
