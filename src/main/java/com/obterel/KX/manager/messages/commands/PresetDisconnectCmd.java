/*
 * Handles incoming command 0x240, which disconnects a preset for a session. It picks an action
 * code from the logout flag, asks the device manager to run the operation for the preset ID, and
 * replies with the resulting code through the inherited createResponse overload.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ServerMain;
import encoding.StringUtils2;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class PresetDisconnectCmd extends PacketHandler2
{
	public static final int INCOMMAND_ID = 0x240;

	public static final String FMT_DISCONNECT_PRESET = "D12" + "<connectionId>" + "D8" + "<presetId>" + "S32" + "<sessionId>"
			+ "D1" + "<logoutFlag>" + "X1";

	public byte[] connectionId;
	public byte[] presetId;
	public String sessionId;
	public byte logoutFlag;

	public PresetDisconnectCmd() {
		super(FMT_DISCONNECT_PRESET);
	}

	@Override
	public Packet createResponse(PacketContext context)
	{
		// Bit 0x40 of logoutFlag selects action 4 and any other value selects 3. For example, 0x41
		// gives 4 and 0x01 gives 3.
		int actionSource = 0x03;
		if ((logoutFlag & 0x40) != 0){	
			actionSource = 0x04;
		}
		
		return createResponse( context,
				ServerMain.getDeviceManager().sendOperation(
						sessionId, StringUtils2.bytesToString(presetId),
						actionSource));
	}
}
