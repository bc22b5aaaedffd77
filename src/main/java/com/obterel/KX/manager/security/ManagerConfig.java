/*
 * Receives the properties that an asynchronous read (DeviceBase2.requestProperties) got from the
 * device and applies them to the device; a read that got nothing changes nothing.
 */
package com.obterel.KX.manager.security;

import app.manager.facade.QueryParams;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.messages.commands.PropertiesCallback;

public class ManagerConfig implements PropertiesCallback {
	private final DeviceBase2 device;

	public ManagerConfig(DeviceBase2 device) {
		this.device = device;
	}

	@Override
	public void onProperties(QueryParams params) {
		if (params != null) {
			device.applyProperties(params);
			device.handleEvent(267);
		}
	}
}
