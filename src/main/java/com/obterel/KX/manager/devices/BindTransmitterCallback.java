/*
 * Visitor that registers the visited transmitter for the session id held as key; the device must be a
 * TransmitterDevice or the cast fails. A bind error is printed and SUCCESS is still returned.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ResultCode;

class BindTransmitterCallback implements DeviceVisitor {
	final String key;
	final DeviceManager owner;

	BindTransmitterCallback(DeviceManager owner, String key) {
		this.owner = owner;
		this.key = key;
	}

	@Override
	public ResultCode visit(DeviceBase2 device) {
		try {
			owner.registerTransmitter(this.key, (TransmitterDevice) device);
		} catch (ServiceException e) {
			e.printStackTrace();
		}
		return ResultCode.SUCCESS;
	}
}
