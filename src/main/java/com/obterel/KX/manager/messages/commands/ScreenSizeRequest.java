/*
 * Sends a fixed screen size of 200 by 150 to the device as command 0x0342 through the handler's
 * forward method. Returns SUCCESS once forwarded, and FAIL when the built packet is null or
 * forwarding throws an IOException.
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

public class ScreenSizeRequest extends DeviceHandler {
	private static final Logger log = Log.getLogger(ScreenSizeRequest.class);

	private static final String MATCHER_FORMAT = "X2I2<width>I2<height>";
	
	PacketBuilder builder = AbstractCommand.createMatcher(MATCHER_FORMAT);
	
	public ScreenSizeRequest(ConnectionHandler connectionHandler) {
		super(null, null, connectionHandler);
	}
	
	public ResultCode sendScreenSize() {
		// The two values fill width and height in that order, after the leading filler bytes of
		// the format.
		Packet response = builder.buildPacket(0x0342, new Object[]{200, 150});
		if (response != null) {
			try {
				this.forward(response);
				return ResultCode.SUCCESS;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Both a null packet and a send failure end here, so callers only see FAIL, with no detail
		// on which one happened.
		return ResultCode.FAIL;
	}
}
