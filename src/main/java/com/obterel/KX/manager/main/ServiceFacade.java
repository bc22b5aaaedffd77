/*
 * Chooses and keeps one platform implementation, standby or default, and forwards the settings,
 * service status, platform details, network and per-user settings calls to it. The choice is made
 * on first use from ServerMain's restart-pending flag, so any call made before that flag is set
 * picks the default. resetImplementation swaps a standby choice for a new default. getServerId
 * builds a server identifier once and caches it.
 */
package com.obterel.KX.manager.main;

import app.daemon.GlobalSettings;

import encoding.StringUtils2;
import redundancy.DeviceIdentity;
import app.user.UserSettings;

/**
 * Facade to access the platform
 * 
 */
public class ServiceFacade
{
	private static ServerContext implementation = null;
	private static boolean standbyMode = false;

	static ServerContext getImplementation()
	{
		if (implementation == null)
		{
			standbyMode = ServerMain.isRestartPending();//restartPending in ServerMain
			implementation = standbyMode ? new StandbyImplementation() : new DefaultImplementation();
		}

		return implementation;
	}

	/**
	 * Has no effect unless the standby implementation was chosen; in that case a new default
	 * implementation replaces it.
	 */
	public static void resetImplementation(){
		if(standbyMode){
			implementation = new DefaultImplementation();
			standbyMode = false;
		}
	}

	private static String serverId = null;
	public static String getServerId()
	{
		if(serverId == null)
		{
			String channelId = DeviceIdentity.getChannelId();
			// The serial id is used only when a channel id exists and is empty; a null or
			// non-empty channel id takes the MAC branch. Both branches append four zero
			// characters.
			if(channelId != null && channelId.length() < 1)
			{
				serverId = DeviceIdentity.getSerialId() + "0000";
			}
			else
			{
				// derived from the first MAC address
				serverId = StringUtils2.toHexString(CrossPlatformIpChangeMonitor.getFirstMacAddr()) + "0000";
			}
		}
		return serverId;
	}

	public static GlobalSettings getSettings()
	{
		return getImplementation().getSettings();
	}

	public static void startService()
	{
		getImplementation().refresh();
	}

	public static byte getServiceStatus()
	{
		return getImplementation().getState();
	}

	public static LicenseSource getPlatform(){
		return getImplementation().getDetails();
	}

	public static NetworkInfo getHardwareInfo(){
		return getImplementation().getNetwork();
	}

	public static UserSettings getUserSettings(String userName)
	{
		return getImplementation().getDevice(userName);
	}
}
