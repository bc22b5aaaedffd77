/*
 * Declares incoming command 264, whose public fields are named after the fields of
 * FMT_CONNECTION_END. Validation is turned off, and createResponse returns null, so no reply
 * packet is built.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class ConnectionEndCmd extends PacketHandler2 {
	public static final int INCOMMAND_ID = 264;

	public static final String FMT_CONNECTION_END = "D8" + "<rxId>" + "D8"+ "<targetId>" + "D1" + "<streams>"+ "S32" +"<sessionId>";

	public byte streams;
	public byte[] rxId, targetId;
	public String sessionId;

	public ConnectionEndCmd() {
		super(FMT_CONNECTION_END);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		return null;
	}
}
