/*
 * Interface exposing global settings, a byte state, details, per-uid device settings, network info
 * and refresh.
 */
package com.obterel.KX.manager.main;

import app.user.UserSettings;

import app.daemon.GlobalSettings;

public interface ServerContext {

	GlobalSettings getSettings();

	void refresh();

	byte getState();

	LicenseSource getDetails();

	UserSettings getDevice(String uid);

	NetworkInfo getNetwork();
}
