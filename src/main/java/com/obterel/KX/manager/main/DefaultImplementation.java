/*
 * The platform of a normally started server: settings from ServerMain, the licence checker as its
 * details and unlimited capacities.
 */
package com.obterel.KX.manager.main;

import app.daemon.GlobalSettings;
import app.user.UserSettings;

public class DefaultImplementation implements ServerContext {

	private final LicenseSource details = LicenseManager.getInstance();

	private final NetworkInfo network = new NetworkInfo();

	@Override
	public GlobalSettings getSettings() {
		return ServerMain.getGlobalSettings();
	}

	/**
	 * Puts the current licence info into the global settings once the services are up.
	 */
	@Override
	public void refresh() {
		ServerMain.getDatabaseService().setLicenseInfo(details.getLicenseInfo());
	}

	@Override
	public byte getState() {
		return (byte) ServerMain.getSystemMode();
	}

	@Override
	public LicenseSource getDetails() {
		return details;
	}

	@Override
	public UserSettings getDevice(String uid) {
		return ServerMain.getLogStore().getUserSettings(uid);
	}

	@Override
	public NetworkInfo getNetwork() {
		return network;
	}
}
