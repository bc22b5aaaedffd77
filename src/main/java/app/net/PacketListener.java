/*
 * Callback for each received PacketEvent; DiscoveryPacketListener is one implementation.
 */
package app.net;

import java.util.EventListener;

public interface PacketListener extends EventListener {
	public void onPacket(PacketEvent packet);
}
