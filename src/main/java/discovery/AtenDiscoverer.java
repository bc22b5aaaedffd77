/*
 * Finds ATEN streaming devices in an address range: an SSDP M-SEARCH is sent to port 1900 of each
 * address, and the device description at the LOCATION of each answer gives the model and the name.
 */
package discovery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtenDiscoverer {
	static final int SSDP_PORT = 1900;

	/**
	 * Model families whose units serve a stream, each with the pattern its transmitters' names
	 * match (receivers of the same family are left out).
	 */
	public static final Map<String, String> MODEL_PATTERNS;
	static {
		Map<String, String> m = new HashMap<String, String>();
		m.put("VE8950", "VE8950T.*");
		m.put("VE8952", "VE8952T.*");
		m.put("KE8950", "KE8950T.*");
		m.put("KE8952", "KE8952T.*");
		MODEL_PATTERNS = Collections.unmodifiableMap(m);
	}

	private static final String M_SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
			+ "MAN: \"ssdp:discover\"\r\nMX: 2\r\nST: upnp:rootdevice\r\n\r\n";

	public HashMap<String, AtenDeviceInfo> discover(String startIp, String endIp) throws IOException {
		HashMap<String, AtenDeviceInfo> found = new HashMap<String, AtenDeviceInfo>();
		byte[] search = M_SEARCH.getBytes(StandardCharsets.US_ASCII);
		for (Map.Entry<String, String> reply : AddressRange.probe(startIp, endIp, SSDP_PORT, search).entrySet()) {
			Matcher m = Pattern.compile("(?im)^LOCATION:\\s*(\\S+)").matcher(reply.getValue());
			if (!m.find()) {
				continue;
			}
			try {
				String xml = AddressRange.http(m.group(1), null);
				found.put(reply.getKey(), new AtenDeviceInfo(reply.getKey(), AddressRange.element(xml, "modelName"),
						AddressRange.element(xml, "friendlyName")));
			} catch (IOException e) {
				// no description to read: not a device we can add
			}
		}
		return found;
	}
}
