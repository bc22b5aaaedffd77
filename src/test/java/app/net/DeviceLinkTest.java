package app.net;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.eventbus.Subscribe;
import com.obterel.KX.manager.devices.ConnectionRegistry;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.DaemonParameters;
import app.event.DeviceEvent;

/**
 * A device stand-in on the device port 9110 of the running server: handshake and registration,
 * keep-alive and loss, and the user login of a receiver.
 */
public class DeviceLinkTest {
	static final int PORT = 9110;
	/** Device events of the ids these tests use, as "type id". */
	static final List<String> events = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
		ServerMain.getEventManager().register(new Object() {
			@Subscribe
			public void on(DeviceEvent e) {
				if (e.getSubjectId() != null && e.getSubjectId().startsWith("7E576E6574"))
					events.add(e.getEventType() + " " + e.getSubjectId());
			}
		});
	}

	static byte[] id(int n) {
		return new byte[] { 0x7e, 0x57, 'n', 'e', 't', 0, 0, (byte) n };
	}

	static DeviceBase2 device(byte[] id) {
		return ServerMain.getDeviceManager().getDeviceById(DeviceStandIn.hex(id).toUpperCase());
	}

	/** Whether a connection in the registry is bound to the device, read under the registry's lock. */
	static boolean bound(DeviceBase2 dev) {
		ConnectionRegistry registry = ServerMain.getConnectionRegistry();
		synchronized (registry) {
			return registry.getConnections().stream().anyMatch(c -> c.getConnectedDevice() == dev);
		}
	}

	static boolean waitFor(String event, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (events.contains(event))
				return true;
		return false;
	}

	@Test
	public void handshakeRegistersTheDeviceRepliesAndAsksForItsProperties() throws Exception {
		byte[] id = id(1);
		try (DeviceStandIn tx = new DeviceStandIn(PORT, null, id)) {
			tx.properties = "Name=tnet-tx1-read\\";
			tx.handshake(0, DeviceStandIn.TX | 0x80, "tnet-tx1");
			ByteBuffer reply = tx.await(0x201, 5000);
			assertNotNull("0x201 reply", reply);
			assertEquals(120, reply.capacity());
			assertEquals("rc", 0, reply.getShort(2));
			assertEquals("peerIpAddr of an unmanaged device", 0, reply.getInt(70));
			assertEquals("peerPort", PORT, reply.getShort(74));
			ByteBuffer ask = tx.await(0x202, 5000);
			assertNotNull("0x202 property read", ask);
			assertEquals("G_all", new String(ask.array(), 4, ask.getShort(2), StandardCharsets.UTF_8));
			DeviceBase2 dev = device(id);
			assertTrue("registered as transmitter (flag 0x80 cleared)", dev instanceof TransmitterDevice);
			assertTrue(dev.isPowerOn());
			for (long end = System.currentTimeMillis() + 3000; !("tnet-tx1-read".equals(dev.getName()) && dev.isReady()) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertEquals("the answered properties are applied", "tnet-tx1-read", dev.getName());
			assertTrue("ready after its properties are read", dev.isReady());
			assertTrue("event 257 (new device)", waitFor("257 " + DeviceStandIn.hex(id).toUpperCase(), 3000));
			assertTrue(bound(dev));

			// closing the socket takes it offline
			tx.close();
			assertTrue("event 270 (disconnected)", waitFor("270 " + DeviceStandIn.hex(id).toUpperCase(), 5000));
			assertFalse(dev.isPowerOn());
			// the event is dispatched on its own thread, while the connection's thread may still be unbinding it
			for (long end = System.currentTimeMillis() + 3000; bound(dev) && System.currentTimeMillis() < end;)
				Thread.sleep(50);
			assertFalse(bound(dev));
		}
		// an unknown type is refused with FAIL; without the response bit no 0x201 comes, yet the device is registered
		try (DeviceStandIn bad = new DeviceStandIn(PORT, null, id(2)); DeviceStandIn quiet = new DeviceStandIn(PORT, null, id(3))) {
			bad.handshake(0, 0x0301, "tnet-bad");
			ByteBuffer refused = bad.await(0x201, 5000);
			assertNotNull(refused);
			assertEquals(4, refused.capacity());
			assertEquals(1, refused.getShort(2));
			assertNull(device(id(2)));
			quiet.handshake(1, DeviceStandIn.RX, "tnet-quiet");
			assertNotNull(quiet.await(0x202, 5000));
			assertTrue(device(id(3)) instanceof RxDevice);
			assertFalse(quiet.seen.contains(0x201));
		}
	}

	@Test
	public void heartbeatsKeepTheDeviceOnlineAndSilenceTakesItOffline() throws Exception {
		// the server's own per-address idle time, for this stand-in's source address only
		InetAddress from = InetAddress.getByName("127.0.0.2");
		DaemonParameters.putInt("device_idle_timeout(ip->ms)", from.getHostAddress(), 1500);
		byte[] id = id(4);
		String sid = DeviceStandIn.hex(id).toUpperCase();
		try (DeviceStandIn tx = new DeviceStandIn(PORT, from, id)) {
			tx.handshake(0, DeviceStandIn.TX, "tnet-tx4");
			assertNotNull(tx.await(0x202, 5000));
			DeviceBase2 dev = device(id);

			tx.heartbeat(4711);
			ByteBuffer echo = tx.await(0x219, 3000);
			assertNotNull("0x219", echo);
			assertEquals(0, echo.getShort(2));
			assertEquals("sequence echo", 4711, echo.getInt(4));
			assertEquals("seconds since 2000", System.currentTimeMillis() / 1000 - 946684800L, echo.getLong(8), 60);

			tx.startBeating();
			Thread.sleep(4000);
			assertTrue("online while beating", dev.isPowerOn());
			assertFalse(events.contains("260 " + sid));

			tx.stopBeating();
			assertTrue("event 260 (lost) after silence", waitFor("260 " + sid, 4000));
			assertFalse(dev.isPowerOn());
			tx.heartbeat(1);
			assertTrue("event 269 (back) on traffic", waitFor("269 " + sid, 3000));
			assertTrue(dev.isPowerOn());

			// silence again: lost, then closed by the server after retryBeforeClose idle periods
			events.clear();
			assertTrue("closed by the server", tx.closedByServer(15000));
			assertTrue(waitFor("270 " + sid, 3000));
			assertTrue(events.indexOf("260 " + sid) >= 0);
			assertFalse(dev.isPowerOn());
		}
	}

	@Test
	public void receiverUserLogsInOver0x300() throws Exception {
		byte[] id = id(5);
		try (DeviceStandIn rx = new DeviceStandIn(PORT, null, id)) {
			rx.handshake(0, DeviceStandIn.RX, "tnet-rx5");
			assertNotNull(rx.await(0x202, 5000));
			rx.startBeating();
			// an unmanaged receiver may not log in
			rx.login("administrator", "password");
			ByteBuffer r = rx.await(0x301, 12000);
			assertNotNull("0x301", r);
			assertEquals(46, r.getShort(2));

			RxDevice dev = (RxDevice) device(id);
			// managed, in mode 1 (set on the device object; the manage path itself is the devices tests' job)
			dev.setManaged(true);
			dev.setMode(1);
			try {
				rx.login("administrator", "password");
				r = rx.await(0x301, 12000);
				assertNotNull("0x301", r);
				assertEquals("rc", 0, r.getShort(2));
				String session = new String(r.array(), 4, 32, StandardCharsets.UTF_8).trim();
				assertNotNull("session of the login", ServerMain.getSessionManager().findSessionById(session));
				int len = r.getShort(36);
				assertEquals("settings text", r.capacity(), 38 + len);

				// 0x222: the logged-in receiver reads a group of another device's properties
				try (DeviceStandIn tx = new DeviceStandIn(PORT, null, id(6))) {
					tx.properties = "Name=tnet-tx6\\Edid=tnet-edid\\";
					tx.handshake(0, DeviceStandIn.TX, "tnet-tx6");
					assertNotNull(tx.await(0x202, 5000));
					rx.send(0, 0x222, ByteBuffer.allocate(8 + 2 + 7 + 32).put(id(6)).putShort((short) 7)
							.put("G_VIDEO".getBytes(StandardCharsets.UTF_8)).put(DeviceStandIn.text(session, 32)).array());
					r = rx.await(0x223, 12000);
					assertNotNull("0x223", r);
					assertEquals("rc", 0, r.getShort(2));
					assertEquals("Edid=tnet-edid\\", new String(r.array(), 14, r.getShort(12), StandardCharsets.UTF_8));
				}

				// 0x350 with the user's password and an empty (all-zero) old session logs in too
				rx.send(0, 0x350, ByteBuffer.allocate(96).put(DeviceStandIn.text("administrator", 32))
						.put(DeviceStandIn.text("password", 32)).array());
				r = rx.await(0x351, 12000);
				assertNotNull("0x351", r);
				assertEquals("rc", 0, r.getShort(2));

				rx.login("administrator", "wrong");
				r = rx.await(0x301, 12000);
				assertNotNull("0x301", r);
				assertNotEquals("wrong password refused", 0, r.getShort(2));
				assertEquals(4, r.capacity());
			} finally {
				dev.setManaged(false);
				dev.setMode(0);
			}
		}
	}
}
