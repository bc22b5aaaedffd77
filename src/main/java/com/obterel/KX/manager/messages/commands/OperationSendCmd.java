/*
 * Sends command 596 to the peer, carrying an operation code, a short parameter, a variable-length
 * byte parameter and a session ID. The packet is built with a PacketBuilder created once per
 * instance and passed to the inherited forward. An IOException is printed and turned into FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class OperationSendCmd extends DeviceHandler
{
	private static final String FMT_OPERATION = "I2" + "<Operation>" + "I2" + "<ShortParam>" + "V2" + "<LongParam>" + "S32"
			+ "<sessionId>";

	PacketBuilder operationStruct = AbstractCommand.createMatcher(FMT_OPERATION);

	public OperationSendCmd(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode sendOperation(int operation, short shortParam, byte[] longParam, String sessionId) {
		// Null becomes an empty array, so the length field is 0 rather than the build failing.
		if (longParam == null) {
			longParam = new byte[0];
		}

		// The operation is narrowed to 16 bits, so 70000 is sent as 4464. The length value that
		// follows longParam fills the V2 length prefix.
		Packet cmd = operationStruct.build(596, new Object[] {(short) operation, shortParam, longParam,
				Integer.valueOf(longParam.length), sessionId});
		if (cmd != null) {
			try {
				forward(cmd);

				return ResultCode.SUCCESS;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return ResultCode.FAIL;
	}
}
