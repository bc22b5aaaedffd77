/*
 * Handles incoming command 270, which reports a device's configuration change. The ID in the
 * packet must match the ID of the device connected on this connection. On a match the device gets
 * event 275. On a mismatch, a null ID or no device, only a warning is logged. No reply is built.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import encoding.StringUtils2;
import app.net.Packet;
import app.net.PacketContext;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.PacketHandler2;

public class DeviceConfigChangedCmd extends PacketHandler2
{
	private static final Logger LOG = Log.getLogger(DeviceConfigChangedCmd.class);
	public static final int INCOMMAND_ID = 270;
	
	public static final String FMT_CONFIG_CHANGED = "D8" + "<devId>" + "I4" + "<devMode>" + "S32" + "<devName>" + "D4" + "<ipAddr>";
	
	public byte[] devId;
	public int devMode;
	public String devName;
	public byte[] ipAddr;
	
	public DeviceConfigChangedCmd()
	{
		super(FMT_CONFIG_CHANGED);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context)
	{
		String devIdStr = StringUtils2.bytesToString(devId);
		DeviceBase2 cDev = (DeviceBase2) context.getConnectedDevice();

		// The null checks come before equals, so a missing device or ID reaches the warning
		// instead of throwing.
		if ((cDev == null) || (devIdStr == null) || !cDev.getId().equals(devIdStr)) {
			LOG.warn("Unexpected input device id({}) applying on device({}) in ConfigChanged command.", devIdStr, cDev != null ? cDev.getId() : "null");
		} else {
			cDev.handleEvent(275);
		}

		return null;
	}
}
