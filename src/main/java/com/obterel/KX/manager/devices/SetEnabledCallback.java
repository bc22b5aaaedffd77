/*
 * Visitor that sends action 8 to a non-null device with parameter 1 when enabled or 0 when
 * disabled, plus a fixed four-byte payload and the stored name.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class SetEnabledCallback implements DeviceVisitor {
	final boolean enabled;
	final String name;
	final DeviceManager owner;

	SetEnabledCallback(DeviceManager owner, boolean enabled, String name) {
		this.owner = owner;
		this.enabled = enabled;
		this.name = name;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		if (device != null) {
			int action = 8;
			int param = (this.enabled ? 1 : 0);
			byte[] data = {0x00,0x0B,0x00,(byte) 0xB5};
			device.sendRawBytes((short)action, (short)param, data, this.name);
		}
		return ResultCode.SUCCESS;
	}
}
