/*
 * Visitor that casts each device to RxDevice and passes it with the stored device id to the
 * owner's attachReceiver. A ServiceException is only printed, and the result is always SUCCESS.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ResultCode;

class DeviceActionHandler implements DeviceVisitor {
	private final DeviceManager owner;
	private final String deviceId;

	DeviceActionHandler(DeviceManager owner, String deviceId) {
		this.owner = owner;
		this.deviceId = deviceId;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		try {
			owner.attachReceiver(deviceId, (RxDevice) device);
		} catch (ServiceException e) {
			e.printStackTrace();
		}

		return ResultCode.SUCCESS;
	}
}
