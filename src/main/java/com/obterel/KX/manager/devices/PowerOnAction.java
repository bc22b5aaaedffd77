/*
 * Visitor that copies its stored query parameters onto a device through writeProperties, but only
 * when the device is non-null and powered on. Every call reports SUCCESS, whether or not anything
 * was written.
 */
package com.obterel.KX.manager.devices;

import app.manager.facade.QueryParams;
import com.obterel.KX.manager.main.ResultCode;

class PowerOnAction implements DeviceVisitor {
	private final DeviceManager owner;
	private final QueryParams action;

	PowerOnAction(DeviceManager owner, QueryParams action) {
		this.owner = owner;
		this.action = action;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		if (device != null && device.isPowerOn()) {
			device.writeProperties(action);
		}
		return ResultCode.SUCCESS;
	}
}
