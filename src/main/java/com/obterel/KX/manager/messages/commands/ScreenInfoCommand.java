/*
 * Tells a transmitter the target its screen belongs to (CMD_SET_TX_SAME_PC 0x142): the target
 * record in the layout of the target list (0x307), whose txMap lists the transmitters of the same
 * PC. Sent without waiting for an answer.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class ScreenInfoCommand extends DeviceHandler {
	private final PacketBuilder sender = AbstractCommand.createMatcher(ConnectTargetCommand.FMT_TARGET);

	public ScreenInfoCommand(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode sendScreenInfo(DeviceTarget target) {
		if (target == null)
			return ResultCode.TARGET_DOES_NOT_EXIST;
		Packet packet = sender.build(CMD_SET_TX_SAME_PC, target);
		if (packet == null)
			return ResultCode.FAIL;
		try {
			forward(packet);
			return ResultCode.SUCCESS;
		} catch (IOException e) {
			return ResultCode.SEND_DATA_FAIL;
		}
	}
}
