/*
 * Sends a fixed-length raw byte payload to the connected peer as a command 0x146 packet and maps
 * the outcome to a result code.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectionHandler;
import app.net.Packet;
import com.obterel.KX.manager.main.ResultCode;
import protocol.DeviceHandler;
import protocol.PacketBuilder;
import protocol.PacketBuilderFactory;

public class SendBytes extends DeviceHandler {

	public SendBytes(ConnectionHandler handler) {
		super(null, null, handler);

	}

	/**
	 * The payload field in FMT_BYTES is exactly this many bytes wide.
	 */
	public static final int LENGTH_PARAM = 27;
	private static final String FMT_BYTES = "D" + LENGTH_PARAM + "<bytes>";

	PacketBuilder sender = PacketBuilderFactory.createMatcher(FMT_BYTES);

	public ResultCode sendBytes(byte[] bytes) {
		try {
			
			Packet pctForward = sender.build(0x146  , bytes);
			// A null build result is not forwarded and returns SEND_DATA_FAIL; any exception
			// from building or forwarding returns SEND_DATA_FAIL.
			if (pctForward != null)
				forward(pctForward);
			else
				return ResultCode.SEND_DATA_FAIL;
		} catch (Exception e) {
			e.printStackTrace();
			return ResultCode.SEND_DATA_FAIL;
		}
		return ResultCode.SUCCESS;
	}
}
