/*
 * Sends change notifications to the connected peer as command 0x114 packets carrying a type byte,
 * a value byte and a body. The three public methods differ only in what they fill in: the plain
 * form sends value 0 with a two-byte zero body, the data form sends the caller's body, and the
 * value form sends the caller's value with the zero body.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectionHandler;
import app.net.Packet;
import com.obterel.KX.manager.main.ResultCode;
import protocol.DeviceHandler;
import protocol.PacketBuilder;
import protocol.PacketBuilderFactory;

import java.io.IOException;

/**
 * Change Notify
 * 
 */
public class ChangeNotify extends DeviceHandler {
	/**
	 * Type codes passed to the notify methods.
	 */
	public static final int TARGET_LIST_CHANGED = 1;
	public static final int PRESET_LIST_CHANGED = 2;
	public static final int TX_AES_KEY_CHANGED = 3;
	public static final int CLI_LOGIN_MODE_CHANGED = 4;
	public static final int VMCN_LIST_CHANGED = 5;

	private static final String FMT_CHANGE = "D1D1V2";

	PacketBuilder sender = PacketBuilderFactory.createMatcher(FMT_CHANGE);

	public ChangeNotify(ConnectionHandler handler) {

		super(null, null, handler);
	}

	public ResultCode notifyChange(int type) {
		return sendNotify(type, (byte) 0, new byte[2]);
	}

	public ResultCode notifyChangeWithData(int type, byte[] byBody) {
		return sendNotify(type, (byte) 0, byBody);
	}

	public ResultCode notifyChangeWithValue(int type, byte value) {
		return sendNotify(type, value, new byte[2]);
	} 

	private ResultCode sendNotify(int type, byte value, byte[] byBody) {
		// type is narrowed to a byte, keeping its low 8 bits; for example, 257 is sent as 1.
		Packet pctForward = sender.build(0x114, (byte) type, value, byBody, 0);

		// A null build result skips forwarding yet still returns SUCCESS; only an I/O failure
		// returns SEND_DATA_FAIL.
		if (pctForward != null) {
			try {
				forward(pctForward);
			} catch (IOException e) {
				e.printStackTrace();
				return ResultCode.SEND_DATA_FAIL;
			}
		}
		return ResultCode.SUCCESS;
	}
}
