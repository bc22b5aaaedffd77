package com.obterel.KX.manager.devices;

import static com.obterel.KX.manager.devices.DeviceManagerTest.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.codehaus.jackson.JsonNode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.net.DeviceStandIn;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/**
 * A managed receiver (stand-in) connected to the bound target of a managed transmitter and
 * disconnected over the web API, by hand and by running a preset: the receiver gets 0x238 (0x258 as
 * a wall screen), and its stream reports (0x126, 0x128) make and end the listed connection.
 */
public class ConnectTest {
	static DeviceStandIn tx, rx;
	static String txId, rxId;

	@BeforeClass
	public static void manageDevices() throws Exception {
		ServerFixture.start();
		ServerFixture.login();
		long u = System.nanoTime() & 0xffffffffL;
		tx = standIn(3, u, DeviceStandIn.TX);
		rx = standIn(4, u, DeviceStandIn.RX);
		txId = id(tx);
		rxId = id(rx);
		for (String id : new String[] { txId, rxId })
			for (int i = 0; i < 100 && !(device(id) != null && device(id).getStatus() == 0xC0); i++)
				Thread.sleep(100);
		assertEquals("SUCCESS", ec(api("POST", "/devices/rxs?id=" + rxId, null)));
		assertEquals("SUCCESS", ec(api("PUT", "/devices/" + txId + "/mode?mode=1", "")));
		// managed first, its bound target a moment later
		for (int i = 0; i < 50 && !(device(txId).isManaged() && ServerMain.getDeviceManager().getTarget(txId) != null); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void unmanage() throws Exception {
		api("DELETE", "/devices/rxs/" + rxId, null);
		api("PUT", "/devices/" + txId + "/mode?mode=0", "");
		tx.close();
		rx.close();
	}

	static String perm(int perm) throws Exception {
		return ec(api("PUT", "/devices/targets/permissionsInBatch", "[{\"id\":\"" + txId + "\",\"perm\":" + perm + "}]"));
	}

	static String text(ByteBuffer b, int at, int n) {
		String s = new String(b.array(), at, n, StandardCharsets.UTF_8);
		return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
	}

	static byte[] bytes(ByteBuffer b, int at, int n) {
		return Arrays.copyOfRange(b.array(), at, at + n);
	}

	/** 0x238: cmd, location, screen, mrMode, workspace, action source, 3 options, 4 spare, streams, flags, target, session, user. */
	static void assertConnect(ByteBuffer b) {
		assertNotNull("no 0x238", b);
		assertEquals(5, b.get(2)); // shared connect
		assertEquals(AccessMode.SHARE, b.get(6));
		assertEquals(0x3e, b.get(14));
		assertArrayEquals(tx.id, bytes(b, 16, 8));
		assertTrue(text(b, 24, 32).startsWith("tdev-3-"));
		assertEquals(31, b.get(56)); // active permission
		assertEquals(0x3e, b.get(57) & 0x3e); // all streams offered
		assertEquals(0x8000, b.getShort(58) & 0x8000); // bound target
		for (int slot = 0, at = 60; slot < 5; slot++, at += 12) { // every stream from the TX at its address
			assertArrayEquals(tx.id, bytes(b, at, 8));
			assertArrayEquals(new byte[] { 127, 0, 0, 1 }, bytes(b, at + 8, 4));
		}
		assertEquals("11112222", text(b, 184, 32));
	}

	@Test
	public void receiverIsConnectedAndDisconnected() throws Exception {
		// a new bound target allows nothing until its permission is set
		perm(0);
		assertEquals("TARGET_DOES_NOT_EXIST", ec(api("GET", "/devices/rxs/" + rxId + "/connect?targetid=" + txId + "&mode=share", null)));
		assertEquals("SUCCESS", perm(31));

		rx.received.clear();
		assertEquals("SUCCESS", ec(api("GET", "/devices/rxs/" + rxId + "/connect?targetid=" + txId + "&mode=share", null)));
		assertConnect(rx.await(0x238, 3000));

		assertEquals("SUCCESS", ec(api("GET", "/devices/rxs/" + rxId + "/disconnect", null)));
		ByteBuffer d = rx.await(0x238, 3000);
		assertNotNull(d);
		assertEquals(3, d.get(2)); // back to the OSD
		assertArrayEquals(new byte[8], bytes(d, 16, 8)); // no target
		assertEquals("", text(d, 184, 32));

		// unknown target and none named; an RX with no connection is told to disconnect all the same
		assertEquals("TARGET_DOES_NOT_EXIST", ec(api("GET", "/devices/rxs/" + rxId + "/connect?targetid=" + NO_SUCH + "&mode=share", null)));
		assertEquals("CONNECT_NO_TARGET", ec(api("GET", "/devices/rxs/" + rxId + "/connect?mode=share", null)));
		assertNotNull("an empty mode is answered with a result code", ec(api("GET", "/devices/rxs/" + rxId + "/connect?targetid=" + txId + "&mode=", null)));
		assertEquals("SUCCESS", ec(api("GET", "/devices/rxs/" + rxId + "/disconnect", null)));
		assertEquals(3, rx.await(0x238, 3000).get(2));
		assertEquals("DEVICE_NOT_FOUND", ec(api("GET", "/devices/rxs/" + NO_SUCH + "/disconnect", null)));
	}

	@Test
	public void presetConnectsItsReceiver() throws Exception {
		assertEquals("SUCCESS", perm(31));
		String body = "{\"preset\":{\"name\":\"tdevC" + txId + "\",\"type\":1,\"items\":[{\"rxids\":[\"" + rxId
				+ "\"],\"targetIds\":[\"" + txId + "\"]}]}}";
		String id = api("POST", "/devices/presets", body).get("data").get("preset").get("id").getTextValue();
		try {
			rx.received.clear();
			assertEquals("SUCCESS", ec(api("GET", "/devices/presets/" + id + "/connect?mode=share", null)));
			assertConnect(rx.await(0x238, 3000));
			assertEquals("SUCCESS", ec(api("GET", "/devices/presets/" + id + "/disconnect", null)));
			assertEquals(3, rx.await(0x238, 3000).get(2));

			perm(0); // the preset runs only what the target allows
			assertEquals("NOT_AUTHORIZED", ec(api("GET", "/devices/presets/" + id + "/connect?mode=share", null)));
			perm(31);
			api("PUT", "/devices/presets/" + id, "{\"preset\":{\"id\":\"" + id + "\",\"name\":\"tdevC" + txId + "\",\"type\":1,\"items\":[]}}");
			assertEquals("PRESET_NO_MAPPING", ec(api("GET", "/devices/presets/" + id + "/connect?mode=share", null)));
		} finally {
			ServerFixture.json("DELETE", "/devices/presets/" + id, null); // cleanup, unchecked as in the other tests
		}
	}

	/** The start of a stream report of the RX on the TX (0x126, 0x128): rxId, targetId, streams; n bytes in all. */
	static ByteBuffer streamReport(int streams, int n) {
		return ByteBuffer.allocate(n).put(rx.id).put(tx.id).put((byte) streams);
	}

	/** The streams of the RX's connection in /connections and /app/connections ("-" if not listed), once as wanted or after 3 s. */
	static String listedStreams(String want) throws Exception {
		String s = null;
		for (int i = 0; i < 30 && !want.equals(s); i++, Thread.sleep(100)) {
			s = "";
			for (String path : new String[] { "/connections", "/app/connections" }) {
				String streams = " -";
				for (JsonNode c : api("GET", path, null).get("connections"))
					if (rxId.equals(c.get("rxId").getTextValue()))
						streams = " " + c.get("streams").getIntValue();
				s += streams;
			}
		}
		return s;
	}

	@Test
	public void endReportsRemoveTheStreamsOfTheConnection() throws Exception {
		assertEquals("SUCCESS", perm(31));
		rx.send(0, 0x126, streamReport(0x3e, 67).put(AccessMode.SHARE).put((byte) 0x3e).array()); // started, shared
		assertEquals(" 62 62", listedStreams(" 62 62"));
		rx.send(0, 0x128, streamReport(0x04, 49).array()); // one stream ended, the rest stay
		assertEquals(" 58 58", listedStreams(" 58 58"));

		rx.received.clear();
		assertEquals("SUCCESS", ec(api("GET", "/app/rxs/" + rxId + "/disconnect", null)));
		assertEquals(3, rx.await(0x238, 3000).get(2));
		rx.send(0, 0x128, streamReport(0x3a, 49).array()); // the receiver reports the end of the rest
		assertEquals(" - -", listedStreams(" - -"));
	}

	@Test
	public void spannedWallScreenGetsTheTargetAndItsPlace() throws Exception {
		assertEquals("SUCCESS", perm(31));
		// a 3x2 wall whose layout 1 spans one target over all screens; the RX shows screens 2 and 4
		String wall = "{\"dimensionX\":3,\"dimensionY\":2,\"layouts\":[{\"layoutId\":1,\"grouping\":[{\"groupingType\":2,"
				+ "\"members\":[1,2,3,4,5,6]}]}]}";
		String body = "{\"preset\":{\"name\":\"tdevW" + txId + "\",\"type\":2,\"tvwallParams\":" + wall + ",\"items\":[{\"rxids\":[\"\",\""
				+ rxId + ":1\",\"\",\"" + rxId + ":2\"]}]}}";
		String id = api("POST", "/devices/presets", body).get("data").get("preset").get("id").getTextValue();
		try {
			rx.received.clear();
			String ops = "{\"layoutId\":1,\"operationMap\":{\"2\":[\"" + txId + "\"]}}";
			assertEquals("SUCCESS", ec(api("PUT", "/devices/presets/" + id + "/connect?mode=share", ops)));
			ByteBuffer b = rx.await(0x258, 3000);
			assertConnect(b); // the fields 0x238 has too
			assertEquals(280, b.capacity());
			// full width 3 and height 2; screen 2 at left 1, top 0 and screen 4 at left 0, top 1 of the span
			int[] at = { 248, 252, 256, 264, 268, 272 }, want = { 3, 2, 1, 0, 0, 1 };
			for (int i = 0; i < at.length; i++)
				assertEquals("I4 at " + at[i], want[i], b.getInt(at[i]));
		} finally {
			ServerFixture.json("DELETE", "/devices/presets/" + id, null); // cleanup, unchecked as in the other tests
		}
	}

	@Test
	public void loggedInReceiverGetsItsPermissionOnTheTarget() throws Exception {
		assertEquals("SUCCESS", perm(31));
		device(rxId).setMode(1); // a managed desktop (set on the device object, as DeviceLinkTest does)
		rx.received.clear();
		rx.login("administrator", "password");
		ByteBuffer r = rx.await(0x301, 12000);
		assertEquals(0, r.getShort(2));
		// 0x30A: session, TX and target (the TX's bound target); the answer: rc, permission
		rx.send(0, 0x30A, ByteBuffer.allocate(48).put(bytes(r, 4, 32)).put(tx.id).put(tx.id).array());
		r = rx.await(0x30B, 3000);
		assertEquals(0, r.getShort(2));
		assertEquals(31, r.get(4));
		rx.send(0, 0x30A, ByteBuffer.allocate(48).put(DeviceStandIn.text("no-such-session", 32)).put(tx.id).put(tx.id).array());
		assertEquals(ResultCode.SESSION_INVALID.getValue(), rx.await(0x30B, 3000).getShort(2));
	}
}
