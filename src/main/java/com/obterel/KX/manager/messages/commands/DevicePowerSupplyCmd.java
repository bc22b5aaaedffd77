/*
 * Handles incoming command 556, a list of 16-bit power supply values after four padding bytes. For
 * a connected DeviceBase2 it logs the device IP, the count and the values, then hands the array to
 * the updatePowerSupply method reached through getSIF. No reply is built.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import encoding.StringUtils2;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class DevicePowerSupplyCmd extends PacketHandler2
{
	public static final int INCOMMAND_ID = 556;
	
	public static final String FMT_DEVICE_DISTATUS = "X4" + "A4" + "<powerSupply>" + "[" +"I2" + "]";

	public short[] powerSupply; 
	
	public DevicePowerSupplyCmd()
	{
		super(FMT_DEVICE_DISTATUS);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context)
	{
		ConnectedDevice cDev = context.getConnectedDevice();
		
		if ((cDev != null) && (cDev instanceof DeviceBase2))
		{
			try{			
				// Any exception while logging is swallowed, for example a null array failing on
				// length, and the update below still runs.
				System.err.println("     0x22C. power Status(ip:"+ ((DeviceBase2)cDev).getIpStr() +"). length: "+powerSupply.length + " value:" + StringUtils2.shortsToString(powerSupply));
			}catch (Exception ex)
			{}
			
			getSIF().updatePowerSupply((DeviceBase2)cDev, powerSupply);
		}
		
		return null;
	}
}
