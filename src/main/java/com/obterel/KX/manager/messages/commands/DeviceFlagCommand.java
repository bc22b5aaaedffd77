package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class DeviceFlagCommand extends DeviceHandler {

	private static final String FLAG_FORMAT =	"I4D1";
	PacketBuilder encoder = AbstractCommand.createMatcher(FLAG_FORMAT);
	
	public DeviceFlagCommand(ConnectionHandler connection) {
		super(null, null, connection);
	}
	
	public ResultCode sendFlagUpdate(int flagType, boolean isOn) {
		byte flagValue = isOn ? (byte)1 : (byte)0;
		Packet packet = encoder.buildPacket(560, new Object[] {flagType, flagValue});
		if (packet != null) {
			try {
				this.forward(packet);
			} catch (IOException e) {
				e.printStackTrace();
				return ResultCode.SEND_DATA_FAIL;
			}
		} else {
			return ResultCode.SEND_DATA_FAIL;
		}
		return ResultCode.SUCCESS;
	}
}
