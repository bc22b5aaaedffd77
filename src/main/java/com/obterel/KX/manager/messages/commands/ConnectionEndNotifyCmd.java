/*
 * Handles incoming command 296, which reuses its parent's connection-end layout. createResponse
 * passes the session ID, the receiver ID converted to a string and the stream byte to the session
 * registry's updateStreams, then returns null.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectionManager;
import encoding.StringUtils2;
import app.net.Packet;
import app.net.PacketContext;

public class ConnectionEndNotifyCmd extends ConnectionEndCmd{
	public static final int INCOMMAND_ID = 296;

	public ConnectionEndNotifyCmd() {
		super();
	}

	
	@Override
	public Packet createResponse(PacketContext context) {		
		ConnectionManager sessionManager = ServerMain.getSessionRegistry();
		sessionManager.updateStreams(sessionId, StringUtils2.bytesToString(rxId), (byte)streams);	
			
		return null;
	}
}
