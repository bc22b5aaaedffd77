/*
 * Sends a packet and reports a ResultCode, and gives access to a SequenceCounter through
 * getPacketAttr.
 */
package protocol;

import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import java.io.IOException;

public interface PacketSender {
	public ResultCode sendPacket(Packet outPacket, int inCmd, long interval,
			int timeout, long sender_id) throws IOException;

	public SequenceCounter getPacketAttr();
}
