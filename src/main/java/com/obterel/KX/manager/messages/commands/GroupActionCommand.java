/*
 * Applies one operation to a group of devices. The 8-byte ids in devIds are turned into strings
 * and passed, with the other request fields, to the device manager; its result code becomes the
 * reply.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.Packet;
import app.net.PacketContext;
import encoding.StringUtils2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import packet.TargetCommandBase;

public class GroupActionCommand extends TargetCommandBase {
	public static final int INCOMMAND_ID = 0x256;
	public static final String FMT_GENERAL_GROUP_ACTION = "I2<selector>A0<devIds>[D8]I2<operation>I2<shortParam>V2<longParam>S32<sessionId>";

	public GroupActionCommand() {
		super(FMT_GENERAL_GROUP_ACTION);
	}

	@Override
	public Packet handle(PacketContext context) {
		String[] identityArray = new String[devIds.length];
		for (int i = 0; i < devIds.length; i++) {
			identityArray[i] = StringUtils2.bytesToString(devIds[i]);
		}
		DeviceManager mgr = ServerMain.getDeviceManager();
		ResultCode result = mgr.dispatchByFlags(operation, selector, identityArray, shortParam, longParam, sessionId);
		return createResponse(context, result);
	}

	/**
	 * These fields carry the tag names of FMT_GENERAL_GROUP_ACTION, and handle reads them without
	 * setting them; devIds holds one D8 entry per device.
	 */
	public short selector;
	public byte[][] devIds;
	public short operation;
	public short shortParam;
	public byte[] longParam;
	public String sessionId;

}
