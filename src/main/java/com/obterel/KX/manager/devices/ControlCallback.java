/*
 * Visitor that clears flag 2 for action 4, sets it for action 5, and forwards any other action
 * with its parameter, bytes and text unchanged.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class ControlCallback implements DeviceVisitor {
	final short action;
	final short param;
	final byte[] data;
	final String text;
	final DeviceManager  owner;

	ControlCallback(DeviceManager owner, short action, short param,
			byte[] data, String text) {
		this.owner = owner;
		this.action = action;
		this.param = param;
		this.data = data;
		this.text = text;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		// Null devices are skipped, and SUCCESS is returned for every action.
		if (device != null) {
			switch (this.action) {
			case 4:
				device.sendFlagUpdate(2, false);
				break;
			case 5:
				device.sendFlagUpdate(2, true);
				break;
			default:
				device.sendRawBytes(this.action, this.param, this.data, this.text);
			}
		}
		return ResultCode.SUCCESS;
	}
}
