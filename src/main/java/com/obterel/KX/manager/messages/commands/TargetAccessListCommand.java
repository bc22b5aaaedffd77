/*
 * Sends a receiver the targets it may access (CMDMR_TARGET_ACTIVES_ACCESS 0x340): the list in the
 * layout of the target list reply (0x307), as a multi-packet transfer of I2<sequence>V2<data>
 * packets. The receiver keeps it as its target access array.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class TargetAccessListCommand extends DeviceHandler {
	private final PacketBuilder list = AbstractCommand.createMatcher("A0[" + ConnectTargetCommand.FMT_TARGET + "]");

	public TargetAccessListCommand(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode sendTargetAccessList(DeviceTarget[] targets) {
		if (getPeer() == null)
			return ResultCode.DEVICE_NOT_FOUND;
		Packet packet = list.build(CMDMR_TARGET_ACTIVES_ACCESS, (Object) (targets == null ? new DeviceTarget[0] : targets));
		if (packet == null)
			return ResultCode.FAIL;
		byte[] data = packet.getData();
		return PacketBuilder.sendData(new CommandResponseSink(null, getPeer().getAppConnection()),
				CMDMR_TARGET_ACTIVES_ACCESS, data, 2, data.length - 2, null);
	}
}
