/*
 * Visitor that writes the stored property value to each non-null device and always reports
 * SUCCESS.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class WritePropertyCallback implements DeviceVisitor {
	final String value;
	final DeviceManager owner;

	WritePropertyCallback(DeviceManager owner, String value) {
		this.owner = owner;
		this.value = value;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		if (device != null) {
			device.writePropertyValue(this.value);
		}
		return ResultCode.SUCCESS;
	}
}
