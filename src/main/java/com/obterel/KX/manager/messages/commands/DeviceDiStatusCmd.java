/*
 * Handles incoming command 526, a device's digital-input status list. After four padding bytes it
 * reads an array of 32-bit values, and for a connected DeviceBase2 hands that array to the
 * updateDiStatus method reached through getSIF. No reply is built.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class DeviceDiStatusCmd extends PacketHandler2
{
	public static final int INCOMMAND_ID = 526;
	
	public static final String FMT_DEVICE_DISTATUS = "X4" + "A0" + "<DIStatus>" + "[" + "I4" +"]";

	public int[] DIStatus;

	public DeviceDiStatusCmd() {
		super(FMT_DEVICE_DISTATUS);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		ConnectedDevice cDev = context.getConnectedDevice();

		if ((cDev != null) && (cDev instanceof DeviceBase2))
		{
			// Other device types and connections without a device are ignored.
			getSIF().updateDiStatus(
					(DeviceBase2) cDev,
					DIStatus);
		}

		return null;
	}
}
