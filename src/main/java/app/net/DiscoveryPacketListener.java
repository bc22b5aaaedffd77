/*
 * Sorts incoming UDP datagrams. Those longer than 18 bytes that begin with Packet.PREAMABLE go to
 * a new UdpEndpoint for handling. Anything else is logged and sent back as-is through the event's
 * send method.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import com.obterel.KX.manager.main.ServerMain;

public class DiscoveryPacketListener implements PacketListener {
	private final static Logger log = Log.getLogger(DiscoveryPacketListener.class);
	
	@Override
	public void onPacket(PacketEvent state) {
		final InetAddress lN = ServerMain.getLocalAddress();
		// ignore our own packets and packets while no local address is bound
		if (state.getPacket().getAddress().equals(lN)) {
			return;
		}
		if (lN.getHostAddress().equals("0.0.0.0")) {
			return;
		}
		
		final byte[] buff = state.getPacket().getData();
		boolean preamble = false;
		// Datagrams of 18 bytes or fewer are never treated as protocol packets, even if their
		// leading bytes match.
		if (state.getPacket().getLength() > 18) {
			preamble = true;
			for (int i = 0; i < Packet.PREAMABLE.length; i++)
				if (buff[i] != Packet.PREAMABLE[i]) {
					preamble = false;
					break;
				}
		}
		if (preamble) {
			UdpEndpoint h = new UdpEndpoint(state);
			h.handleReceivedPacket();
		}
		else {
			log.debug(state.getPacketAsString());
			// A send failure is printed and otherwise ignored, so the listener keeps running.
			try {
				state.send(state.getPacket());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
}
