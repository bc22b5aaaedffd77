/*
 * Capacity limits of the platform that ServiceFacade hands out. A limit of 0 or less means
 * unlimited.
 */
package com.obterel.KX.manager.main;

public class NetworkInfo {
	public int deviceLimit = -1;
	public int virtualTxLimit = -1;
	public int videoWallLimit = -1;
	public int presetLimit = -1;
	public int maxDevices = -1;
	public int maxTransmitters = -1;
	public int maxReceivers = -1;
	public int maxGroups = -1;
	public int maxTargets = -1;
	public int itemStore = -1;
}
