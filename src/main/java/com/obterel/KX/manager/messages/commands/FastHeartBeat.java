/*
 * Handles fast heartbeats (command 0x228). Each one marks the sending device powered on and, when
 * heartRate is positive, caps the connection's maximum idle time at 1000; it never sends a reply.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class FastHeartBeat extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x228;

	public short rc;
	public int reserved;
	public short heartRate;
	public static final String FMT_HEARTBEAT_FAST = "I4<reserved>I2<heartRate>";

	public static final String FMT_HEARTBEAT_FAST_RESP = "I4<reserved>R2<rc>";

	public FastHeartBeat() {
		super(FMT_HEARTBEAT_FAST);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext ctx) {

		ConnectedDevice dev = ctx.getConnectedDevice();
		if (dev != null) {		
			dev.setPowerOn(true);	
			if(this.heartRate>0)
			{
				AbstractAppConnection conn=(AbstractAppConnection) ctx.getConnection();
				// This only ever lowers the idle limit: 5000 becomes 1000, while 800 stays 800.
				if(conn.getMaxIdleTime() > 1000)
					conn.setMaxIdleTime(1000);					
				return null;
			}
		}
		return null;

	}

}
