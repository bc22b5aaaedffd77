package redundancy;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

import app.net.DeviceStandIn;
import com.obterel.KX.manager.main.ServerFixture;

/**
 * Two servers of one redundancy group, started as the program starts, each on a test host of its
 * own: network namespaces on a bridge (needs root and iproute2), where the hosts' eth0 is shown
 * as a physical port, as the IP monitor counts only those. Each has its working folder with the
 * group's settings (mrs_backup.txt, read on a fresh database) and both hold one key, as the peer
 * link trusts only it. The primary works (a receiver logs in there) and the secondary stands by;
 * what is added on the working one reaches the standby's database (a full copy after the warm-up,
 * then the queue), and when the working one dies the standby takes over with that data and opens
 * its device port.
 */
public class TwoServersTest {
	static final String[] HOST = { "kxa", "kxb" };
	static final String GROUP = "{\"id\":\"kxgroup\",\"mode\":%d,\"status\":1,\"primaryId\":\"024B580000010000\","
			+ "\"primaryHost\":\"10.252.0.1\",\"secondaryList\":[{\"host\":\"10.252.0.2\",\"serverID\":\"024B580000020000\","
			+ "\"username\":\"administrator\",\"password\":\"password\"}]}";

	@Test
	public void standbyTakesOverWithTheWorkingServersData() throws Exception {
		removeHosts();
		assumeTrue(sh("ip link add kxbr type bridge") == 0);
		Process[] server = new Process[2];
		try {
			sh("ip addr add 10.252.0.254/24 brd + dev kxbr");
			sh("ip link set kxbr up");
			File[] dir = new File[2];
			for (int i = 0; i < 2; i++) {
				String h = HOST[i];
				for (String c : new String[] { "ip netns add " + h, "ip link add " + h + "0 type veth peer name eth0 netns " + h,
						"ip link set " + h + "0 master kxbr up", "ip -n " + h + " link set lo up",
						"ip -n " + h + " link set eth0 address 02:4b:58:00:00:0" + (i + 1),
						"ip -n " + h + " addr add 10.252.0." + (i + 1) + "/24 brd + dev eth0", "ip -n " + h + " link set eth0 up" })
					assertEquals(c, 0, sh(c));
				dir[i] = new File("peer-" + h).getAbsoluteFile();
				FileUtils.deleteDirectory(dir[i]);
				new File(dir[i], "wartemp/webapp/main").mkdirs(); // the unpacked web folder that alarm sounds are written to
				FileUtils.writeStringToFile(new File(dir[i], "mrs_backup.txt"), String.format(GROUP, i + 1), "UTF-8");
			}
			server[0] = start(0, dir[0]);
			File key = new File(dir[0], "keystore.jks");
			for (int i = 0; i < 60 && !key.exists(); i++)
				Thread.sleep(500);
			Thread.sleep(1000);
			Files.copy(key.toPath(), new File(dir[1], "keystore.jks").toPath());
			server[1] = start(1, dir[1]);

			ServerFixture.trustServers();
			String working = login(0, 60);
			assertTrue(working, working.startsWith("200 {\"ec\":0"));
			String standby = "";
			for (int t = 0; t < 30 && !standby.contains("WRONG_MANAGER_STATUS"); t++)
				standby = login(1, 1); // the second server may still be starting
			assertTrue(standby, standby.contains("WRONG_MANAGER_STATUS"));
			// a receiver managed on the working server, in mode 1, logs in there
			try (DeviceStandIn rx = receiver(0)) {
				rx.startBeating();
				assertNotNull(rx.await(0x202, 5000));
				Thread.sleep(1000);
				assertTrue(ServerFixture.send(base(0), "POST", "/devices/rxs?id=7D12000000000001", null, null).contains("SUCCESS"));
				assertTrue(ServerFixture.send(base(0), "PUT", "/devices/7D12000000000001/mode?mode=1", "text/plain", "").contains("SUCCESS"));
				rx.login("administrator", "password");
				assertEquals(0, rx.await(0x301, 12000).getShort(2));
			}
			String name = "peerT" + System.nanoTime();
			assertTrue(ServerFixture.send(base(0), "POST", "/devices/targets", "application/json",
					"{\"target\":{\"name\":\"" + name + "\"}}").contains("SUCCESS"));
			// the standby's database is read once the working server has its peer SYNCED (9), as a
			// connection made while the standby swaps its files boots the old one and Derby skips the restore
			boolean synced = false;
			for (int i = 0; i < 90 && !synced; i++, Thread.sleep(2000))
				synced = ServerFixture.send(base(0), "GET", "/test/object/servers", null, null).contains("\"state\":9");
			assertTrue("not synced", synced);
			assertTrue("not copied", standbyHas("KeDB", "KeTableTargetBasic where targetName", name));
			// after the full copy, a change goes through the queue, to both databases
			name = "peerQ" + System.nanoTime();
			String added = ServerFixture.send(base(0), "POST", "/devices/targets", "application/json", "{\"target\":{\"name\":\"" + name + "\"}}");
			String id = new ObjectMapper().readTree(added.substring(4)).get("data").get("target").get("id").getTextValue();
			boolean queued = false;
			for (int i = 0; i < 15 && !queued; i++, Thread.sleep(1000))
				queued = standbyHas("KeDB", "KeTableTargetBasic where targetName", name)
						&& standbyHas("KeLogDB", "KeTableLogBasic where content", "Target " + id + " is added.");
			assertTrue("not replicated: " + id, queued);

			// the standby takes over, reloads from its database (ending the sessions made meanwhile) and lists it
			server[0].destroyForcibly().waitFor();
			boolean listed = false;
			for (int i = 0; i < 30 && !listed; i++)
				listed = login(1, 1).startsWith("200 {\"ec\":0")
						&& ServerFixture.send(base(1), "GET", "/devices/targets", null, null).contains("\"" + name + "\"");
			assertTrue("not taken over", listed);
			// and opened its device port: the receiver registers there
			try (DeviceStandIn rx = receiver(1)) {
				assertNotNull(rx.await(0x202, 5000));
			}
		} finally {
			for (Process p : server)
				if (p != null)
					p.destroyForcibly().waitFor();
			removeHosts();
		}
	}

	static void removeHosts() throws Exception {
		for (String c : new String[] { "ip link del kxa0", "ip link del kxb0", "ip link del kxbr", "ip netns del kxa", "ip netns del kxb" })
			sh(c);
	}

	/** The server of host i, in dir; its eth0 a plain folder in /sys/class/net, not a link to a virtual one. */
	static Process start(int i, File dir) throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		return new ProcessBuilder("ip", "netns", "exec", HOST[i], "sh", "-c", "mount -t tmpfs none /sys/class/net"
				+ " && for n in lo eth0; do mkdir /sys/class/net/$n && mount --bind /sys/devices/virtual/net/$n /sys/class/net/$n; done"
				+ " && exec " + java + " -cp \"$0\" com.obterel.KX.manager.main.ManagerMain", System.getProperty("java.class.path"))
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
	}

	/** The receiver 7D12000000000001, registering on the device port of host i. */
	static DeviceStandIn receiver(int i) throws Exception {
		DeviceStandIn rx = new DeviceStandIn(InetAddress.getByName("10.252.0." + (i + 1)), 9110, null,
				ByteBuffer.allocate(8).putLong(0x7D12000000000001L).array());
		rx.handshake(0, DeviceStandIn.RX, "peer-rx");
		return rx;
	}

	static String base(int i) {
		return "https://10.252.0." + (i + 1) + ":8443/ws";
	}

	/** The login reply, tried every second for up to tries seconds until it succeeds. */
	static String login(int i, int tries) throws Exception {
		String reply = "";
		for (int t = 0; t < tries && !reply.startsWith("200 {\"ec\":0"); t++, Thread.sleep(1000))
			try {
				reply = ServerFixture.login(base(i));
			} catch (java.io.IOException e) {
				reply = e.toString();
			}
		return reply;
	}

	/** Whether the standby's database holds one row of "table where column" equal to value. */
	static boolean standbyHas(String db, String tableWhereColumn, String value) {
		try (Connection c = DriverManager.getConnection("jdbc:derby://10.252.0.2:61527/" + db + ";user=user1");
				PreparedStatement s = c.prepareStatement("select count(*) from " + tableWhereColumn + " = ?")) {
			s.setString(1, value);
			ResultSet r = s.executeQuery();
			return r.next() && r.getInt(1) == 1;
		} catch (Exception e) {
			return false;
		}
	}

	static int sh(String command) throws Exception {
		return new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor();
	}
}
