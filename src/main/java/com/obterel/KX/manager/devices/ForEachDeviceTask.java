package com.obterel.KX.manager.devices;

import app.devicedb.ServiceException;

import java.util.Set;

/**
 * Removes each target from the DeviceManager and then from the transmitter, holding the manager's
 * targets lock for the whole batch.
 */
class ForEachDeviceTask implements Runnable {
	final Set devices;
	final TransmitterDevice callback;
	final DeviceManager owner;

	ForEachDeviceTask(DeviceManager owner, Set devices,
			TransmitterDevice callback) {
		this.owner = owner;
		this.devices = devices;
		this.callback = callback;
	}

	@Override
	public void run() {
		synchronized (owner.targets) {
			for (Object o: this.devices) {
				DeviceTarget target = (DeviceTarget) o;
				// If the manager's removal throws, the transmitter removal for that target is
				// skipped, the error is printed and the loop continues.
				try {
					owner.removeTarget(target.getId());
					callback.removeTarget(target);
				} catch (ServiceException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
