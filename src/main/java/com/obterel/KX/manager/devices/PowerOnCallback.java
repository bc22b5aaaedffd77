/*
 * Visitor that adds a powered-on device to its DeviceManager under a fixed id, skipping devices
 * that are off.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ResultCode;

class PowerOnCallback implements DeviceVisitor {
	final String deviceId;
	final DeviceManager owner;

	PowerOnCallback(DeviceManager owner, String deviceId) {
		this.owner = owner;
		this.deviceId = deviceId;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		if (device.isPowerOn()) {
			try {
				owner.addDeviceInternal(deviceId, device);
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}

		return ResultCode.SUCCESS;
	}
}
