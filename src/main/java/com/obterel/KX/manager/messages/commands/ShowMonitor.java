/*
 * Tells the device which monitor to show by forwarding a 0x0346 packet whose show field holds the
 * monitor index. Returns SUCCESS once forwarded, and FAIL when the packet could not be built or
 * forwarding threw an IOException.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;
import app.net.ConnectionHandler;
import app.net.Packet;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class ShowMonitor extends DeviceHandler {
	private static final Logger log = Log.getLogger(ShowMonitor.class);

	private static final String MATCHER_FORMAT = "X4<reserved>D1<show>";
	
	public byte show;
	
	PacketBuilder builder = AbstractCommand.createMatcher(MATCHER_FORMAT);
	
	public ShowMonitor(ConnectionHandler connectionHandler) {
		super(null, null, connectionHandler);
	}
	
	public ResultCode showMonitor(int monitorIndex) {
		// The index is narrowed to one byte, so only its low eight bits are sent: 257 goes out as
		// 1. It is wrapped in an array as the value for the show field.
		byte[] mon= {(byte)monitorIndex};
		Packet response = builder.buildPacket(0x0346, new Object[]{mon});
		log.debug("   Send command 0x346 to MR: [show monitor ID]--->" + monitorIndex);

		if (response != null) {
			try {
				this.forward(response);
				return ResultCode.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		return ResultCode.FAIL;
	}
}
