package redundancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ServerFixture;

import app.daemon.BackupSettings2;
import encoding.StringUtils2;

/**
 * The rule that picks the working server of a two-server group, through ServerGroup's own code:
 * each server's ServerGroup is built here the way startManagers builds it (a fresh instance, so
 * the running standalone server's group is left alone), and the peer's state arrives in
 * PeerRegistry as RedundancyDetectCommand puts it there from the peer's UDP announcement.
 */
public class ServerGroupTest {
	private static final String GROUP = "tred-group";
	private static final String[] IDS = { "1300000000000000", "1300000000000001" };

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void firstPriorityGoesToTheMasterAndToAStandbyOnlyWhenTheMasterIsGone() throws Exception {
		ServerGroup master = group(0, 1, 0), slave = group(1, 1, 7);
		announce(0, 4);
		announce(1, 7);
		master.checkServerStatus();
		slave.checkServerStatus();
		assertTrue(master.isFirstPriority());
		assertFalse(slave.isFirstPriority());

		// a start as master with no other peer active goes through 12 to working, and the group becomes active
		assertTrue(master.managers[1].requestStatus(2));
		assertEquals(13, master.getSelfStatus(1));
		assertTrue(master.isGroupActive());

		announce(0, 13);
		slave.checkServerStatus();
		assertTrue(slave.isPeerRealActive(0));
		assertFalse(slave.isFirstPriority());
		assertEquals(7, slave.getSelfStatus(0));
		// settings not confirmed by the primary (status 0) never give first priority
		assertFalse(group(1, 0, 7).isFirstPriority());
	}

	@Test
	public void whenBothWorkTheHigherSlotStepsDown() throws Exception {
		ServerGroup master = group(0, 1, 13), slave = group(1, 1, 15);
		announce(0, 13);
		announce(1, 15);
		master.checkServerStatus();
		slave.checkServerStatus();
		assertEquals(13, master.getSelfStatus(1));
		assertEquals(7, slave.getSelfStatus(0));
		assertEquals(1, slave.managers[0].getLocalServer().getStatus());
		assertFalse(slave.isWorking(0));
	}

	@Test
	public void aSwitchToWorkingGivesBackTheSwitchToken() throws Exception {
		ServerGroup master = group(0, 1, 13);
		master.switchOthersToWorking(Arrays.asList(1));
		assertTrue(master.startSwitchStatus() >= 0);
	}

	@Test
	public void aFirstPriorityStandbyTakesOverOnlyAfterTheMasterExpired() throws Exception {
		ServerGroup slave = group(1, 1, 7), unconfirmed = group(1, 0, 7);
		announce(0, 13);
		for (int i = 0; i < 15; i++)
			slave.checkServerStatus();
		assertEquals(7, slave.getSelfStatus(0));

		Thread.sleep(3200); // the master is silent: not heard for 3 s it is offline
		for (int i = 0; i < 12; i++)
			slave.checkServerStatus();
		assertEquals(1, slave.getPeerStatus(0));
		assertEquals(7, slave.getSelfStatus(0));
		slave.checkServerStatus(); // the 13th miss
		for (int i = 0; i < 50 && !(slave.getSelfStatus(0) == 15 && slave.isGroupActive()); i++)
			Thread.sleep(100);
		assertEquals(15, slave.getSelfStatus(0));
		assertTrue(slave.isGroupActive());
		assertEquals(2, slave.managers[0].getLocalServer().getStatus());
		for (int i = 0; i < 13; i++)
			unconfirmed.checkServerStatus();
		Thread.sleep(500);
		assertEquals(7, unconfirmed.getSelfStatus(0));
	}

	/** The server's own announcement as the peer hears it: its real status under its id. */
	private static void announce(int index, int realStatus) {
		ServerSettings s = new ServerSettings();
		s.devId = StringUtils2.toBytes(IDS[index], 8);
		s.groupId = GROUP;
		s.serverMode = (byte) (index == 0 ? 1 : 2);
		s.realStatus = (byte) realStatus;
		PeerRegistry.getOrCreateStandby(IDS[index], s, "tred-" + IDS[index]);
	}

	/**
	 * The ServerGroup of the server in slot self of this two-server group, with its one manager
	 * (toward the other slot) in the given status; settingsStatus is BackupSettings2's status.
	 */
	private static ServerGroup group(int self, int settingsStatus, int selfStatus) throws Exception {
		Constructor<ServerGroup> c = ServerGroup.class.getDeclaredConstructor();
		c.setAccessible(true);
		ServerGroup g = c.newInstance();
		int peer = 1 - self, mode = self == 0 ? 1 : 2;
		BackupSettings2 rs = BackupSettings2.createDefault();
		rs.setId(GROUP);
		rs.setMode(mode);
		rs.setStatus(settingsStatus);
		set(g, "redundancySettings", rs);
		set(g, "mode", mode);
		set(g, "groupId", GROUP);
		Group local = new Group(mode, IDS[self], "", "127.0.0.1");
		local.setStatus(2); // as the running server's own group: its events then change nothing there
		set(g, "localServer", local);
		g.serverCount = 2;
		g.selfIndex = self;
		((String[]) get(g, "serverIds"))[peer] = IDS[peer];
		((String[]) get(g, "hosts"))[peer] = "127.0.0.1";
		DeviceProfileColumns columns = new DeviceProfileColumns();
		columns.selfStatus = selfStatus;
		((DeviceProfileColumns[]) get(g, "selfStatusArray"))[peer] = columns;
		ServerSettings status = new ServerSettings();
		status.devId = StringUtils2.toBytes(IDS[self], 8);
		((ServerSettings[]) get(g, "serverStatusArray"))[peer] = status;
		((RedundantDbThread[]) get(g, "managerMonitors"))[peer] = new RedundantDbThread();

		RedundancyManager m = new RedundancyManager();
		m.setIndex(peer);
		set(m, "stateMachine", g);
		Group mine = new Group(peer > self ? 1 : 2, IDS[self], "", "127.0.0.1");
		mine.setStatus(DeviceProfileColumns.isWorking(selfStatus) ? 2 : 1);
		set(m, "localServer", mine);
		set(m, "config", new RedundancyStatus(peer > self ? 1 : 2, IDS[peer], "127.0.0.1", false));
		g.managers[peer] = m;
		return g;
	}

	private static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}
}
