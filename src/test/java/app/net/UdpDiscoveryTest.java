package app.net;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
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
}
