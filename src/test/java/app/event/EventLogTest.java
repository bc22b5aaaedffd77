package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.net.DeviceStandIn;

public class EventLogTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static List<LogEntry> query(LogFilter filter) throws Exception {
		List<LogEntry> list = new ArrayList<LogEntry>();
		app.devicedb.LogCursor<LogEntry> c = ServerMain.getWorkingModeState().queryLogs(null, filter, 0, 100, 0);
		while (c.hasMoreElements())
			list.add(c.nextElement());
		return list;
	}

	private static LogEntry find(List<LogEntry> list, int type, String text) {
		for (LogEntry e : list)
			if (e.getType() == type && e.getContent().contains(text))
				return e;
		return null;
	}

	private static boolean has(List<LogEntry> list, long id) {
		for (LogEntry e : list)
			if (e.getId() == id)
				return true;
		return false;
	}

	/** A login through the API is logged in KeLogDB with its user; the query selects by time, severity and user. */
	@Test
	public void loggedEventIsQueriedByTimeSeverityAndUser() throws Exception {
		Date from = new Date(System.currentTimeMillis() - 1000);
		String login = ServerFixture.login();
		assertTrue(login, login.startsWith("200 {\"ec\":0"));
		LogFilter f = new LogFilter();
		f.from = from;
		LogEntry entry = null;
		for (int i = 0; i < 50 && entry == null; i++, Thread.sleep(100))
			entry = find(query(f), 1026, "administrator");
		assertNotNull("login event not in the log", entry);
		assertEquals(2, entry.getSeverity());
		assertEquals("administrator", entry.getUserName());
		String adminId = entry.getUserId();
		assertTrue(adminId, !"0".equals(adminId));

		long id = entry.getId();
		f.severity = 2;
		f.userId = adminId;
		assertTrue(has(query(f), id));
		f.severity = 8;
		assertTrue(!has(query(f), id));
		f.severity = 0;
		f.userId = "" + (Integer.parseInt(adminId) + 1000);
		assertTrue(!has(query(f), id));
		f.userId = adminId;
		f.from = null;
		f.to = new Date(from.getTime() - 2000);
		assertTrue(!has(query(f), id));
		f.to = new Date();
		assertTrue(has(query(f), id));

		// a line written by the event manager itself, found by its keyword and severity
		ServerMain.getMessageBus().logEvent(4247, "0", null, 8, "tevt log line");
		LogFilter k = new LogFilter();
		k.from = from;
		k.keyword = "tevt log";
		k.severity = 8;
		List<LogEntry> lines = query(k);
		assertEquals(1, lines.size());
		assertEquals(4247, lines.get(0).getType());
	}

	/** An event queued with a callback is dispatched and its callback then gets the queued map. */
	@Test
	public void queuedEventCallsItsCallbackAfterDispatch() throws Exception {
		BaseEvent event = new BaseEvent(4247, "0");
		ArrayBlockingQueue<Map<String, Object>> done = new ArrayBlockingQueue<>(1);
		ServerMain.getMessageBus().enqueueWithCallback(event, done::add);
		Map<String, Object> data = done.poll(5, TimeUnit.SECONDS);
		assertNotNull("callback not called", data);
		assertSame(event, data.get("event"));
	}

	/** A failed web login is logged with the client's address, and a device's mode change (274) as such. */
	@Test
	public void failedLoginAndModeChangeReadRight() throws Exception {
		LogFilter f = new LogFilter();
		f.from = new Date(System.currentTimeMillis() - 1000);
		String user = "tevt-nobody-" + System.nanoTime();
		ServerFixture.call("POST", "/system/login", "username=" + user + "&password=x");
		byte[] id = ByteBuffer.allocate(8).putInt(0x7d0e0e02).putInt((int) System.nanoTime()).array();
		String txId = DeviceStandIn.hex(id).toUpperCase();
		try (DeviceStandIn tx = new DeviceStandIn(9110, null, id)) {
			tx.handshake(0, DeviceStandIn.TX, "tevt-tx");
			ServerFixture.login();
			for (int i = 0; i < 50 && ServerMain.getDeviceManager().getDeviceById(txId) == null; i++)
				Thread.sleep(100);
			assertTrue(ServerFixture.json("PUT", "/devices/" + txId + "/mode?mode=1", "").contains("SUCCESS"));
			LogEntry mode = null, failed = null;
			for (int i = 0; i < 50 && (mode == null || failed == null); i++, Thread.sleep(100)) {
				mode = find(query(f), 274, txId);
				failed = find(query(f), 1027, user);
			}
			assertEquals("Device " + txId + " mode is changed.", mode.getContent());
			assertEquals("Login of user " + user + " from 127.0.0.1 failed.", failed.getContent());
		} finally {
			ServerFixture.json("PUT", "/devices/" + txId + "/mode?mode=0", "");
		}
	}
}
