/*
 * Lists the presets visible to a session for the device on this connection. Each preset is sent as
 * id, name and description in FMT_GET_AVAIL_PRESETS_RESP.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import protocol.PacketHandler;
import packet.TargetCommandBase;

public class GetPresetListCommand extends TargetCommandBase {
	public static final int INCOMMAND_ID = 0x308;
	public static final String FMT_GET_AVAIL_PRESETS = "S32<sessionId>";
	public static final String FMT_GET_AVAIL_PRESETS_RESP = "R2<rc>A0[D8<tvwallIdBytes>S32<name>S64<Description>]";

	public GetPresetListCommand() {
		super(FMT_GET_AVAIL_PRESETS, FMT_GET_AVAIL_PRESETS_RESP);
	}

	@Override
	public Packet handle(PacketContext context) {
		DeviceBase2 dev = (DeviceBase2) context.getConnectedDevice();
		Device[] presets = null;
		try {
			// Without a connected device, only a stack trace is printed and presets stays null, so
			// the reply becomes PRESET_DOES_NOT_EXIST.
			if (dev == null) {
				new Exception("CmdGetPresetList: dev==null").printStackTrace();
			} else {
				presets = getSIF().listPresets(this.sessionId, 1);
			}
		} catch (ManagerException e) {
			// The exception's own result code is used as the reply.
			return createResponse(context, e.getResultCode());
		}
		if (presets == null)
			return Packet.createResponse(context.getRawPacket(), ResultCode.PRESET_DOES_NOT_EXIST.getValue());
		PacketHandler handler = new PacketHandler(this, getConnection());
		// The list is written through a PacketHandler, and handle returns null so no second reply
		// is sent.
		this.getOutputMatcher().sendResponse(handler, context.getResponseCmd(), new Object[] { ResultCode.SUCCESS.getValue(), presets });
		return null;
	}

	public String sessionId;
}
