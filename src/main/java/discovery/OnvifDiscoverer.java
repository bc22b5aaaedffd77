/*
 * Finds ONVIF devices in an address range: a WS-Discovery Probe is sent to port 3702 of each
 * address; every device that answers is asked GetDeviceInformation at its service address, and
 * its name and model are otherwise taken from the scopes of its answer.
 */
package discovery;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnvifDiscoverer {
	static final int WS_DISCOVERY_PORT = 3702;

	private static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
			+ " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
			+ " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
			+ " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
			+ "<e:Header><w:MessageID>uuid:%s</w:MessageID><w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
			+ "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action></e:Header>"
			+ "<e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";

	private static final String GET_DEVICE_INFORMATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
			+ "<GetDeviceInformation xmlns=\"http://www.onvif.org/ver10/device/wsdl\"/></s:Body></s:Envelope>";

	public List<OnvifDeviceInfo> discover(String startIp, String endIp) throws IOException {
		byte[] probe = String.format(PROBE, UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
		List<OnvifDeviceInfo> found = new ArrayList<OnvifDeviceInfo>();
		for (Map.Entry<String, String> reply : AddressRange.probe(startIp, endIp, WS_DISCOVERY_PORT, probe).entrySet()) {
			String xml = reply.getValue();
			if (!xml.contains("ProbeMatch")) {
				continue;
			}
			OnvifDeviceInfo info = new OnvifDeviceInfo(reply.getKey());
			String scopes = AddressRange.element(xml, "Scopes");
			info.setName(scope(scopes, "name"));
			info.setModel(scope(scopes, "hardware"));
			String xaddrs = AddressRange.element(xml, "XAddrs");
			if (!xaddrs.isEmpty()) {
				try {
					String answer = AddressRange.http(xaddrs.split("\\s+")[0], GET_DEVICE_INFORMATION);
					info.setManufacturer(AddressRange.element(answer, "Manufacturer"));
					String model = AddressRange.element(answer, "Model");
					if (!model.isEmpty()) {
						info.setModel(model);
					}
					info.setVersion(AddressRange.element(answer, "FirmwareVersion"));
					info.setSerial(AddressRange.element(answer, "SerialNumber"));
				} catch (IOException e) {
					// the device wants credentials or is gone: keep what its scopes tell
				}
			}
			found.add(info);
		}
		return found;
	}

	/** The value of scope onvif://www.onvif.org/{key}/value, URL-decoded; "" if absent. */
	static String scope(String scopes, String key) {
		Matcher m = Pattern.compile("onvif://www\\.onvif\\.org/" + key + "/(\\S+)").matcher(scopes);
		if (!m.find()) {
			return "";
		}
		try {
			return java.net.URLDecoder.decode(m.group(1), "UTF-8");
		} catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
			return m.group(1);
		}
	}
}
