/*
 * Sends raw data as a single command to the peer through the inherited forward. The data goes
 * either as a fixed-width field whose width is the length, or as a variable field with a two-byte
 * length. A slice is copied out first when the offset is not zero. An IOException from forward is
 * printed and turned into FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;
import java.io.IOException;
import app.net.ConnectionHandler;
import app.net.Packet;
import org.bouncycastle.util.Arrays;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class DataChunkSendCmd extends DeviceHandler
{
	public DataChunkSendCmd(ConnectionHandler peer) {
		super(null, null, peer);
	}

	public ResultCode sendDataChunk(int cmdId, byte[] data, int offset, int length, boolean isFixed) {
		Packet cmd;
		
		// At offset zero the array is passed as is, together with the length.
		if (offset == 0) /* no slice */
		{
			cmd = createDataSendCmd(isFixed, length).build(cmdId,
					new Object[] {data, length});
		}
		else
		{
			// Copies exactly length bytes starting at offset, so the builder gets an array of the
			// expected size.
			byte[] buffer = Arrays.copyOfRange(data, offset, offset + length);
			cmd = createDataSendCmd(isFixed, length).build(cmdId,
					new Object[] {buffer, length});
		}

		if (cmd != null) {
			try {
				forward(cmd);

				return ResultCode.SUCCESS;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return ResultCode.FAIL;
	}

	private PacketBuilder createDataSendCmd(boolean isFixed, int lenConstant) {
		String fmt;

		if (isFixed) {
			// For example, a length of 16 gives the layout "D16".
			fmt = String.format("D%d", lenConstant);
		}
		else {
			fmt = "V2";			
		}
		
		return AbstractCommand.createMatcher(fmt);
	}
}
