/*
 * Handles incoming command 332, a list of 16-bit network link values after four padding bytes. For
 * a connected DeviceBase2 it hands the array to the updateNetlinks method reached through getSIF,
 * ignores any other case and builds no reply.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class DeviceNetlinkCmd extends PacketHandler2
{
	public static final int INCOMMAND_ID = 332;
	
	public static final String FMT_DEVICE_NETLINK = "X4" + "A4" + "<netlinks>" + "[" +"I2" + "]";

	public short[] netlinks; 
	
	public DeviceNetlinkCmd()
	{
		super(FMT_DEVICE_NETLINK);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context)
	{
		ConnectedDevice cDev = context.getConnectedDevice();
		
		if ((cDev != null) && (cDev instanceof DeviceBase2))
		{
			getSIF().updateNetlinks((DeviceBase2)cDev, netlinks);
		}
		
		return null;
	}
}
