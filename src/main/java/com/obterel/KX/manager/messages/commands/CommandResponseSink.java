/*
 * Adapts a connection to the PacketSender interface, so packet-building code can write straight to
 * that connection. sendPacket writes the packet and reports SUCCESS unless the write throws.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import app.net.ConnectionEvents;
import app.net.Packet;
import protocol.PacketSender;
import protocol.SequenceCounter;

public class CommandResponseSink implements PacketSender {
	private ConnectionEvents connection;

	public CommandResponseSink(PacketSendCmd packetSendCmd, ConnectionEvents conn) {
		connection = conn;
	}

	@Override
	public ResultCode sendPacket(Packet packet, int seq, long delay, int port,
			long code) throws IOException {
		connection.write(packet);

		return ResultCode.SUCCESS;
	}

	@Override
	public SequenceCounter getPacketAttr() {
		// A new counter is returned on every call, so no sequence state carries over from one send
		// to the next.
		return new SequenceCounter();
	}

}
