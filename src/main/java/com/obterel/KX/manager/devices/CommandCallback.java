/*
 * Visitor that sends a stored command, three integer arguments and a message to each non-null,
 * powered-on device, always reporting SUCCESS.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class CommandCallback implements DeviceVisitor {
	final int commandType;
	final int arg1;
	final int arg2;
	final int arg3;
	final String message;
	final DeviceManager owner;

	CommandCallback(DeviceManager owner, int command, int p1, int p2, int p3,
			String message) {
		this.owner = owner;
		this.commandType = command;
		this.arg1 = p1;
		this.arg2 = p2;
		this.arg3 = p3;
		this.message = message;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		if (device != null && device.isPowerOn()) {
			// The command is narrowed to short, so larger values wrap: 70000 becomes 4464.
			device.sendRawValues((short)this.commandType, this.arg1, this.arg2, this.arg3, this.message);
		}
		
		return ResultCode.SUCCESS;
	}
}
