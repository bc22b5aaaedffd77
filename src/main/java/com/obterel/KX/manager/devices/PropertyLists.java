/*
 * Property names shared by all device types (DeviceBase2.PROPERTY_NAMES_*):
 * A - the settings every device reports and accepts (name, network, manager, security, stream
 *     and logging settings);
 * B - the network identity a replacement device keeps instead of taking it from the old one;
 * C - names the server only writes (VHUB), added to the tables SetPropertiesCommand encodes with;
 * D - settings the server keeps itself (DeviceManager.applyParamsToAll handles them in order).
 * ALLOWED_MAP groups names for requests such as "G_NETWORK" (QueryParams.toGroupedString).
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;
import java.util.Map;

class PropertyLists {
	static final String[] NETWORK = { "IpInstallerFlag", "DhcpFlag", "IpAddr", "Netmask", "Gw", "DnsFlag", "Dns1",
			"Dns2" };
	static final String[] MANAGER = { "ManagerIP", "ManagerPort", "modeFlag" };
	static final String[] SECURITY = { "PasswdEnFlag", "Password" };
	static final String[] STREAMS = { "VideoEnFlag", "AudioEnFlag", "USBEnFlag" };
	static final String[] LOGGING = { "LogToAtenSrvEn", "AtenLogSrvMac", "AtenLogSrvPort", "LogToLogSrvEn", "LogSrvIP",
			"LogSrvPort" };
	static final String[] NAMES_A = join(new String[] { "Name" }, NETWORK, MANAGER, SECURITY, STREAMS, LOGGING);
	static final String[] NAMES_B = NETWORK;
	static final String[] NAMES_C = { "VHUB" };
	static final String[] NAMES_D = { "location", "locationId", "loginRequired", "perm", "rfIdOption", "alarmEffect",
			"linkCNID" };
	static final Map<String, String[]> ALLOWED_MAP = new HashMap<String, String[]>();
	static {
		ALLOWED_MAP.put("G_NETWORK", NETWORK);
		ALLOWED_MAP.put("G_MANAGER", MANAGER);
		ALLOWED_MAP.put("G_SECURITY", SECURITY);
		ALLOWED_MAP.put("G_STREAM", STREAMS);
		ALLOWED_MAP.put("G_LOG", LOGGING);
		ALLOWED_MAP.put("G_VIDEO", new String[] { "Edid", "videoMCastEn", "videoMCastIP", "BGRefresh", "BandwidthLimit",
				"ColorDepth", "VideoQty", "VideoType", "Resolution" });
	}

	private static String[] join(String[]... parts) {
		int n = 0;
		for (String[] p : parts)
			n += p.length;
		String[] r = new String[n];
		n = 0;
		for (String[] p : parts) {
			System.arraycopy(p, 0, r, n, p.length);
			n += p.length;
		}
		return r;
	}
}
