/*
 * Logs a failed command with its result code, hex command and remote address, then returns a reply
 * packet carrying that code.
 */
package protocol;

import app.net.ConnectionEvents;
import app.net.Packet;

public class ErrorResponder extends PacketHandler2{
	public static Packet reportError(int rc, Packet packet, ConnectionEvents dest){
		System.err.println("ErrorProcessor.java Error: " + rc + " cmd=0x" + Integer.toHexString(packet.getCmd()) + " from:" + dest.getRemoteAddr());
		return new Packet(packet, rc);
	}
}
