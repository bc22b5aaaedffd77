/*
 * Visitor that queries a receiver's status; a device that is not an RxDevice fails the cast with
 * ClassCastException.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

class StatusQueryCallback implements DeviceVisitor {
	final DeviceManager owner;

	StatusQueryCallback(DeviceManager owner) {
		this.owner = owner;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		return ((RxDevice)device).queryStatus();
	}
}
