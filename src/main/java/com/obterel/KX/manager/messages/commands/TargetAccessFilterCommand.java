/*
 * Sends a receiver the filter of its target access list (CMDRM_TARGET_ACTIVES_REQUEST 0x31E): two
 * texts, and waits for the result code.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectionHandler;
import app.net.Packet;

import com.obterel.KX.manager.main.ResultCode;

import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class TargetAccessFilterCommand extends DeviceHandler {
	private final PacketBuilder filter = AbstractCommand.createMatcher("S0<first>S0<second>");

	public TargetAccessFilterCommand(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode filterTargetAccess(String first, String second) {
		Packet packet = filter.build(CMDRM_TARGET_ACTIVES_REQUEST, first, second);
		if (packet == null)
			return ResultCode.FAIL;
		return getResult(packet);
	}
}
