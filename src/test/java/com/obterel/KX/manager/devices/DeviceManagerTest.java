package com.obterel.KX.manager.devices;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.net.DeviceStandIn;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/**
 * Devices that register over the device port (a TX and an RX, stand-ins) as the web API sees
 * them: listed unmanaged, managed and exported through ServerMain's DeviceManager.
 */
public class DeviceManagerTest {
	static final String NO_SUCH = "7D0EFFFFFFFFFFFF";
	static DeviceStandIn tx, rx1;
	static String txId, rx1Id;

	@BeforeClass
	public static void startDevices() throws Exception {
		ServerFixture.start();
		ServerFixture.login();
		long u = System.nanoTime() & 0xffffffffL;
		tx = standIn(1, u, DeviceStandIn.TX);
		rx1 = standIn(2, u, DeviceStandIn.RX);
		txId = id(tx);
		rx1Id = id(rx1);
		for (String id : new String[] { txId, rx1Id }) // ready once the property read is answered
			for (int i = 0; i < 100 && !(device(id) != null && device(id).getStatus() == 0xC0); i++)
				Thread.sleep(100);
	}

	@AfterClass
	public static void stopDevices() throws Exception {
		for (DeviceStandIn d : new DeviceStandIn[] { tx, rx1 })
			if (d != null)
				d.close();
	}

	static DeviceStandIn standIn(int kind, long u, int type) throws Exception {
		byte[] id = ByteBuffer.allocate(8).put((byte) 0x7d).put((byte) 0x0e).putShort((short) kind).putInt((int) u).array();
		DeviceStandIn d = new DeviceStandIn(9110, null, id);
		d.handshake(0, type, "tdev-" + kind + "-" + Long.toString(u, 36));
		d.startBeating();
		return d;
	}

	static String id(DeviceStandIn d) {
		return DeviceStandIn.hex(d.id).toUpperCase();
	}

	static DeviceBase2 device(String id) {
		return ServerMain.getDeviceManager().getDeviceById(id);
	}

	/** The JSON reply of an API call with a JSON body (or none); the status must be 200. */
	static JsonNode api(String method, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", "application/json");
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(method + " " + path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	static String ec(JsonNode reply) {
		return reply.get("em").getTextValue();
	}

	static boolean listed(JsonNode list, String id) {
		for (JsonNode n : list)
			if (id.equals(n.get("id").getTextValue()))
				return true;
		return false;
	}

	@Test
	public void devicesAreListedManagedUnmanagedAndExported() throws Exception {
		assertEquals(0xC0, device(rx1Id).getStatus());
		JsonNode un = api("GET", "/devices/unmanaged", null);
		assertTrue(listed(un.get("RXs"), rx1Id) && listed(un.get("TXs"), txId));
		JsonNode rxOnly = api("GET", "/devices/unmanaged?RXOnly=true", null);
		assertTrue(listed(rxOnly.get("RXs"), rx1Id) && rxOnly.get("TXs").isNull());
		assertFalse(listed(api("GET", "/devices/managed", null).get("RXs"), rx1Id));

		// managing a receiver tells it this manager's address and moves it to the managed lists
		rx1.received.clear();
		JsonNode added = api("POST", "/devices/rxs?id=" + rx1Id, null);
		assertEquals("SUCCESS", ec(added));
		assertTrue(added.get("RX").get("managed").getBooleanValue());
		ByteBuffer set = rx1.await(0x214, 3000);
		assertNotNull(set);
		String props = new String(set.array(), StandardCharsets.UTF_8);
		assertTrue(props, props.contains("modeFlag=1") && props.contains("ManagerPort=9110"));
		JsonNode managed = api("GET", "/devices/managed", null);
		assertTrue(listed(managed.get("RXs"), rx1Id));
		assertTrue(listed(api("GET", "/devices/rxs", null).get("RXs"), rx1Id));
		assertEquals(rx1Id, api("GET", "/devices/rxs/" + rx1Id, null).get("RX").get("rx").get("id").getTextValue());
		assertFalse(listed(api("GET", "/devices/unmanaged", null).get("RXs"), rx1Id));
		assertEquals(0xC0, device(rx1Id).getStatus()); // the listed receiver is the live one

		// a transmitter switched to mode 1 is managed and brings its bound target
		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + txId + "/mode?mode=1", "")));
		String bound = "/devices/targets?boundOnly=true";
		for (int i = 0; i < 50 && !(device(txId).isManaged() && listed(api("GET", bound, null).get("targets"), txId)); i++)
			Thread.sleep(100);
		assertTrue(listed(api("GET", "/app/txs", null).get("TXs"), txId));
		assertTrue(listed(api("GET", bound, null).get("targets"), txId));
		assertFalse(listed(api("GET", "/devices/targets?unboundOnly=true", null).get("targets"), txId));
		assertEquals("BOUND_TARGET_NO_REMOVE", ec(api("DELETE", "/devices/targets/" + txId, null)));

		HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE + "/devices/equipmentlist").openConnection();
		c.setRequestProperty("Accept", "*/*");
		String csv = IOUtils.toString(c.getInputStream(), "UTF-8");
		assertTrue(c.getHeaderField("content-disposition").contains("equipmentlist.csv"));
		assertTrue(csv, csv.startsWith("User Stations,,,,\nId,Name,Description,Ip,Existing\n"));
		assertTrue(csv, csv.contains("\n" + rx1Id + ",tdev-2-") && csv.contains("\nTransmitters,,,,\n")
				&& csv.indexOf(txId + ",tdev-1-") > csv.indexOf("Transmitters") && csv.contains(",127.0.0.1,Y\n"));

		// unmanaging puts both back among the unmanaged devices
		assertEquals("SUCCESS", ec(api("DELETE", "/devices/rxs/" + rx1Id, null)));
		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + txId + "/mode?mode=0", "")));
		un = api("GET", "/devices/unmanaged", null);
		assertTrue(listed(un.get("RXs"), rx1Id) && listed(un.get("TXs"), txId));
		assertFalse(listed(api("GET", "/devices/rxs", null).get("RXs"), rx1Id));
		assertFalse(listed(api("GET", "/app/txs", null).get("TXs"), txId));

		// of an id list only the known receiver is managed
		JsonNode some = api("POST", "/devices/rxs?id=" + rx1Id + "," + NO_SUCH, null);
		assertEquals("SUCCESS", ec(some));
		assertTrue(some.get("RX").get("managed").getBooleanValue());
		assertEquals("SUCCESS", ec(api("DELETE", "/devices/rxs/" + rx1Id, null)));

		assertEquals("DEVICE_NOT_FOUND", ec(api("POST", "/devices/rxs?id=" + NO_SUCH, null)));
		assertEquals("DEVICE_NOT_FOUND", ec(api("DELETE", "/devices/rxs/" + NO_SUCH, null)));
		assertEquals("DEVICE_NOT_FOUND", ec(api("PUT", "/devices/" + NO_SUCH + "/mode?mode=1", "")));
	}
}
