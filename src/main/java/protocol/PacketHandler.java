/*
 * Adapts a command and its connection to PacketSender. sendPacket hands the packet straight to the
 * channel and reports SUCCESS, ignoring the id, time and sequence arguments. Each getPacketAttr
 * call returns a fresh SequenceCounter.
 */
package protocol;

import java.io.IOException;

import app.net.ConnectionEvents;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

public class PacketHandler implements PacketSender{
	final AbstractCommand handler;
	private ConnectionEvents channel;
	public PacketHandler(AbstractCommand handler, ConnectionEvents channel) {
		this.handler = handler;
		this.channel = channel;
	}
	@Override
	public ResultCode sendPacket(Packet packet, int id, long time, int seqId,
			long seqVal) throws IOException {
		this.channel.send(packet);
		return ResultCode.SUCCESS;
	}
	@Override
	public SequenceCounter getPacketAttr() {
		return new SequenceCounter();
	}
	
}
