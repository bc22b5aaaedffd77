/*
 * Sends a raw data slice as command cmdId through PacketBuilder.sendData, wrapping the peer's
 * application connection in a CommandResponseSink so the built packets are written straight to it.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import app.net.ConnectionHandler;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class PacketSendCmd extends DeviceHandler
{
	public PacketSendCmd(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode sendPacket(int cmdId, byte[] data, int offset, int length) {
		return PacketBuilder.sendData(new CommandResponseSink(this, getPeer().getAppConnection()), cmdId, data, offset, length, null);
	}
}
