package redundancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.KeDbRecord;
import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/**
 * The running server is standalone: redundancy is off and it works alone. A database write of a
 * working server in a group is handed to the peer's replication queue (DbSession.replicate).
 */
public class StandaloneReplicationTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void standaloneServerWorksAloneWithRedundancyOff() throws Exception {
		ServerGroup group = ServerMain.getServerGroup();
		assertTrue(group == ServerGroup.getInstance() && group.isStandalone());
		assertTrue(ServerMain.getSelfManager().isStandalone());
		assertEquals(1, group.serverCount);
		assertEquals(0, group.getActiveIndex());
		for (int i = 0; i < ServerGroup.MAX_SERVERS; i++)
			assertNull(group.getManagerOrNull(i));
		assertTrue(group.isGroupActive());
		assertEquals(2, group.restartState); // no heartbeat is broadcast
		try (Socket s = new Socket()) { // the device port is open only on a working server
			s.connect(new InetSocketAddress("127.0.0.1", 9110), 2000);
		}
	}

	@Test
	public void aWriteOfAWorkingGroupMemberIsQueuedForThePeer() throws Exception {
		ServerGroup group = ServerGroup.getInstance();
		Field mode = ServerGroup.class.getDeclaredField("mode");
		Field monitors = ServerGroup.class.getDeclaredField("managerMonitors");
		mode.setAccessible(true);
		monitors.setAccessible(true);
		RedundantDbThread[] holders = (RedundantDbThread[]) monitors.get(group);
		Object oldMode = mode.get(group);
		RedundantDbThread oldHolder = holders[1];
		RedundantDbThread peer = new RedundantDbThread();
		peer.init(1);
		try {
			mode.set(group, 1);
			holders[1] = peer;
			ServerMain.getLogStore().saveSetting("TRED_REPLICATED", "x"); // standby holder: nothing queued
			assertEquals(0, peer.getQueueSize());

			peer.setEnabled(true);
			ServerMain.getLogStore().saveSetting("TRED_REPLICATED", "y");
			assertEquals(1, peer.getQueueSize());
			KeDbRecord r = peer.queue.peekFirst();
			assertEquals(0, r.dbType);
			assertTrue(r.sql, r.sql.toUpperCase().startsWith("UPDATE KETABLESETTINGBASIC") && r.sql.contains("'TRED_REPLICATED'"));
			assertEquals("y", r.params[2]);
			assertEquals("y", ServerMain.getLogStore().getSetting("TRED_REPLICATED"));
			assertEquals(1, peer.getQueueSize()); // a select queues nothing
			peer.setEnabled(false); // stepping down drops what was not sent
			assertEquals(0, peer.getQueueSize());
			assertFalse(peer.isEnabled());
		} finally {
			holders[1] = oldHolder;
			mode.set(group, oldMode);
		}
	}
}
