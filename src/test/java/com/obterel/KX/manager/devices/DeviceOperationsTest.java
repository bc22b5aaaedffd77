package com.obterel.KX.manager.devices;

import static com.obterel.KX.manager.devices.DeviceManagerTest.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.net.DeviceStandIn;
import com.obterel.KX.manager.main.ServerFixture;

/**
 * Operations on registered devices (stand-ins) over the web API: receiver groups, replacing a
 * managed receiver, reboot and beep, and reading and setting device properties.
 */
public class DeviceOperationsTest {
	static DeviceStandIn rx1, rx2, rx3, rx4;
	static String rx1Id, rx2Id, rx3Id, rx4Id;

	@BeforeClass
	public static void startDevices() throws Exception {
		ServerFixture.start();
		ServerFixture.login();
		long u = System.nanoTime() & 0xffffffffL; // ids 7D0E0F0n..: kinds of their own, so MACs of their own
		rx1 = standIn(0x0f01, u, DeviceStandIn.RX);
		rx2 = standIn(0x0f02, u, DeviceStandIn.RX);
		rx3 = standIn(0x0f03, u, DeviceStandIn.RX);
		rx4 = standIn(0x0f04, u, DeviceStandIn.RX); // registered, not managed
		rx1Id = id(rx1);
		rx2Id = id(rx2);
		rx3Id = id(rx3);
		rx4Id = id(rx4);
		for (String id : new String[] { rx1Id, rx2Id, rx3Id, rx4Id })
			for (int i = 0; i < 100 && !(device(id) != null && device(id).getStatus() == 0xC0); i++)
				Thread.sleep(100);
		for (String id : new String[] { rx1Id, rx2Id, rx3Id })
			assertEquals("SUCCESS", ec(api("POST", "/devices/rxs?id=" + id, null)));
	}

	@AfterClass
	public static void stopDevices() throws Exception {
		for (DeviceStandIn d : new DeviceStandIn[] { rx1, rx2, rx3, rx4 })
			if (d != null) {
				api("DELETE", "/devices/rxs/" + id(d), null);
				d.close();
			}
	}

	static String text(ByteBuffer b) {
		return b == null ? "" : new String(b.array(), StandardCharsets.UTF_8);
	}

	@Test
	public void receiverGroupIsAddedChangedAndRemoved() throws Exception {
		String name = "\"name\":\"tdevG" + rx1Id + "\"", members = ",\"memberIds\":[\"" + rx1Id + "\",\"" + rx2Id + "\"]";
		JsonNode g = api("POST", "/devices/rgroups", "{" + name + members + "}").get("rgroup");
		String id = g.get("id").getTextValue();
		assertEquals(2, g.get("memberIds").size());
		assertTrue(listed(api("GET", "/devices/rgroups", null).get("rgroups"), id));
		JsonNode rxs = api("GET", "/devices/rgroups/" + id + "/members", null).get("rgmembers");
		assertTrue(rxs.size() == 2 && listed(rxs, rx1Id) && listed(rxs, rx2Id));
		assertEquals("NAME_DUPLICATES", ec(api("POST", "/devices/rgroups", "{" + name + members + "}")));

		String body = "{\"id\":\"" + id + "\",\"name\":\"tdevH" + rx1Id + "\"";
		assertEquals("tdevH" + rx1Id, api("PUT", "/devices/rgroups/" + id, body + members + "}").get("rgroup").get("name").getTextValue());
		assertEquals("tdevH" + rx1Id, api("GET", "/devices/rgroups/" + id, null).get("rgroup").get("name").getTextValue());
		assertEquals(id, api("DELETE", "/devices/rgroups/" + id, null).get("rgroup").get("id").getTextValue());
		assertFalse(listed(api("GET", "/devices/rgroups", null).get("rgroups"), id));
		assertTrue(api("GET", "/devices/rgroups/" + id, null).get("rgroup").isNull());

		// a group changed to fewer than two members is removed
		id = api("POST", "/devices/rgroups", "{" + name + members + "}").get("rgroup").get("id").getTextValue();
		body = "{\"id\":\"" + id + "\"," + name + ",\"memberIds\":[\"" + rx1Id + "\"]}";
		assertTrue(api("PUT", "/devices/rgroups/" + id, body).get("rgroup").isNull());
		assertFalse(listed(api("GET", "/devices/rgroups", null).get("rgroups"), id));
	}

	@Test
	public void managedReceiverIsReplaced() throws Exception {
		String oldName = device(rx3Id).getName();
		String gid = api("POST", "/devices/rgroups", "{\"name\":\"tdevR" + rx3Id + "\",\"memberIds\":[\"" + rx2Id + "\",\"" + rx3Id
				+ "\"]}").get("rgroup").get("id").getTextValue();
		rx4.received.clear();
		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + rx3Id + "/replace?newId=" + rx4Id, "")));
		String sets = text(rx4.await(0x214, 3000)) + text(rx4.await(0x214, 3000)); // managed, given the old one's settings
		assertTrue(sets, sets.contains("modeFlag=1") && sets.contains("Name=" + oldName + "\\"));
		JsonNode managed = api("GET", "/devices/managed?RXOnly=true", null).get("RXs");
		assertTrue(listed(managed, rx4Id) && !listed(managed, rx3Id));
		assertEquals(oldName, device(rx4Id).getName());
		JsonNode rxs = api("GET", "/devices/rgroups/" + gid + "/members", null).get("rgmembers"); // takes its place in its group
		assertTrue(listed(rxs, rx4Id) && !listed(rxs, rx3Id));
		api("DELETE", "/devices/rgroups/" + gid, null);

		assertEquals("DEVICE_NOT_FOUND", ec(api("PUT", "/devices/" + rx4Id + "/replace?newId=" + NO_SUCH, "")));
		assertEquals("DEVICE_NOT_FOUND", ec(api("PUT", "/devices/" + NO_SUCH + "/replace?newId=" + rx4Id, "")));
		assertEquals("NOTHING_TO_DO", ec(api("PUT", "/devices/" + rx4Id + "/replace?newId=" + rx4Id, "")));
	}

	@Test
	public void rebootAndBeepReachTheDevice() throws Exception {
		rx1.received.clear();
		assertEquals("SUCCESS", ec(api("GET", "/devices/" + rx1Id + "/reboot?restore=true", null)));
		ByteBuffer b = rx1.await(0x230, 3000); // device flag 0 (power), restore on
		assertTrue(b != null && b.getInt(2) == 0 && b.get(6) == 1);

		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + rx1Id + "/beep?action=255&pattern=100,200,3", "")));
		b = rx1.await(0x254, 3000); // operation 10 (beep), action, 12 bytes: on, off, count
		assertNotNull(b);
		assertEquals(10, b.getShort(2));
		assertEquals(255, b.getShort(4));
		assertEquals(12, b.getShort(6));
		assertTrue(b.getInt(8) == 100 && b.getInt(12) == 200 && b.getInt(16) == 3);
		assertEquals("PARAMETERS_ERROR", ec(api("PUT", "/devices/" + rx1Id + "/beep?action=6", "")));
		assertEquals("PARAMETERS_ERROR", ec(api("PUT", "/devices/" + rx1Id + "/beep?action=255&pattern=1,2", "")));
		assertEquals("DEVICE_NOT_FOUND", ec(api("PUT", "/devices/" + NO_SUCH + "/beep?action=1", "")));
	}

	@Test
	public void propertiesAreReadAndSet() throws Exception {
		rx1.properties = "LatencySel=2\\Name=tdevN" + rx1Id + "\\";
		Thread.sleep(1100); // reads are at least a second apart
		JsonNode rx = api("GET", "/devices/rxs/" + rx1Id, null).get("RX").get("rx");
		assertEquals(2, rx.get("latencySel").getIntValue());
		assertEquals("tdevN" + rx1Id, rx.get("name").getTextValue());

		// device settings go to the device, the ones the server keeps stay here
		rx1.received.clear();
		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + rx1Id + "/properties?LatencySel=3&alarmEffect=2", "")));
		String set = text(rx1.await(0x214, 3000));
		assertTrue(set, set.contains("LatencySel=3\\") && !set.contains("alarmEffect"));
		assertEquals(2, device(rx1Id).getAlarmEffect());
		assertEquals("NOTHING_TO_DO", ec(api("PUT", "/devices/" + NO_SUCH + "/properties?LatencySel=3", "")));
	}
}
