/*
 * A device that switched itself out of manual mode asks to be managed: on a pool thread it is
 * added like a device an administrator adds (moved into the managed lists and told this
 * manager's address). A device that is managed already is left alone.
 */
package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ServerMain;

class ModeChangeTask implements Runnable {
	private final DeviceBase2 device;

	ModeChangeTask(DeviceBase2 device) {
		this.device = device;
	}

	void execute() {
		ServerMain.dispatchTask(this);
	}

	@Override
	public void run() {
		if (device.isManaged())
			return;
		try {
			ServerMain.getDeviceManager().addDevice(null, device.getId());
		} catch (ServiceException e) {
			DeviceManager.logger.debug("Device {} not managed after mode change: {}", device.getId(), e.getMessage());
		}
	}
}
