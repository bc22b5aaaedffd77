package app.net;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/**
 * UDP discovery port 9110: a datagram that is no protocol packet is sent back unchanged (a
 * reachability probe), but only while the server has a network address; with none (wildcard), the
 * server ignores discovery datagrams.
 */
public class UdpDiscoveryTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void probeDatagramIsEchoedWhileTheServerHasANetworkAddress() throws Exception {
		boolean noAddress = ServerMain.getLocalAddress().isAnyLocalAddress();
		byte[] probe = "tnet probe".getBytes("UTF-8");
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			s.setSoTimeout(2000);
			s.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), 9110));
			DatagramPacket back = new DatagramPacket(new byte[100], 100);
			try {
				s.receive(back);
				assertFalse("answered without a network address", noAddress);
				assertArrayEquals(probe, Arrays.copyOf(back.getData(), back.getLength()));
			} catch (SocketTimeoutException e) {
				assertTrue("no echo", noAddress);
			}
		}
	}

	/**
	 * A scan of one address (GET /devices/scan?searchIP=) reaches a receiver on a test host of its
	 * own, a network namespace joined by a veth pair (needs root and iproute2), which then
	 * registers at the address the scan names.
	 */
	@Test
	public void scanOfAnAddressFindsTheDeviceThere() throws Exception {
		removeHost();
		assumeTrue(!ServerMain.getLocalAddress().isAnyLocalAddress() && sh("ip netns add kxscan") == 0);
		Process device = null;
		try {
			for (String c : new String[] { "ip link add kxscan0 type veth peer name kxscan1 netns kxscan",
					"ip addr add 10.251.0.1/30 dev kxscan0", "ip link set kxscan0 up", "ip -n kxscan link set lo up",
					"ip -n kxscan addr add 10.251.0.2/30 dev kxscan1", "ip -n kxscan link set kxscan1 up",
					"ip -n kxscan route add default via 10.251.0.1" })
				assertEquals(c, 0, sh(c));
			String id = String.format("7D11%012X", System.nanoTime() & 0xffffffffffffL);
			String classes = Paths.get(DeviceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			device = new ProcessBuilder("ip", "netns", "exec", "kxscan", Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", classes, DeviceStandIn.class.getName(), id).inheritIO().start();
			ServerFixture.login();
			for (int i = 0; i < 30 && ServerMain.getDeviceManager().getDeviceById(id) == null; i++) {
				if (i % 5 == 0)
					assertTrue(ServerFixture.call("GET", "/devices/scan?searchIP=10.251.0.2", null).contains("SUCCESS"));
				Thread.sleep(500);
			}
			assertNotNull("not registered", ServerMain.getDeviceManager().getDeviceById(id));
		} finally {
			if (device != null)
				device.destroyForcibly();
			removeHost();
		}
	}

	static void removeHost() throws Exception {
		sh("ip link del kxscan0");
		sh("ip netns del kxscan");
	}

	static int sh(String command) throws Exception {
		return new ProcessBuilder(command.split(" ")).inheritIO().start().waitFor();
	}
}
