/*
 * Handles incoming command 262, a connection-start report with receiver and target IDs, stream and
 * mode bytes and a session ID. It is also the base for the extended 294 handler, which reuses its
 * fields, ID resolution and registry hook. In this class createResponse returns null and does
 * nothing else.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectionManager;
import encoding.StringUtils2;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class ConnectionStartCmd extends PacketHandler2
{
	public static final int INCOMMAND_ID = 262;
	
	public static final String FMT_CONNECTION_START = "D8" + "<rxId>" + "D8"+"<targetId>" +
														  "D1" + "<streams>" + "D1"+"<mode>"+
														  "D1" + "<resultStreams>"+ "S32" +"<sessionId>";
	public byte streams;
	public byte mode;
	public byte resultStreams;
	/**
	 * Filled only by resolveIds, so they stay null until a subclass calls it.
	 */
	protected String rxIdStr, targetIdStr;
	public byte[] rxId, targetId;
	public String sessionId;
	
	public ConnectionStartCmd() {
		super(FMT_CONNECTION_START);
		setValidationRequired(false);
	}
	
	/**
	 * Lets a subclass supply a longer layout while keeping these fields.
	 */
	public ConnectionStartCmd(String fmtCommand) {
		super(fmtCommand);
		setValidationRequired(false);
	}

	protected void resolveIds(PacketContext context)
	{
		rxIdStr = StringUtils2.bytesToString(rxId);
		targetIdStr = StringUtils2.bytesToString(targetId);
	}
	
	@Override
	public Packet createResponse(PacketContext context)
        {
          return null;
        }

	/**
	 * The default hook passes everything to the registry's addOrUpdateConnection. The 294 handler
	 * overrides it to choose between updating streams and adding a connection.
	 */
	public void notifyConnection(String sessionId, String rxIdStr, String targetIdStr, byte streams, byte mode) {
		ConnectionManager sessionManager = ServerMain.getSessionRegistry();
		sessionManager.addOrUpdateConnection(sessionId, rxIdStr, targetIdStr, streams, mode);
	}
}
