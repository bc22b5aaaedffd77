/*
 * Runnable that calls powerOff on its target device when run.
 */
package com.obterel.KX.manager.devices;

class RefreshTask implements Runnable {
	final DeviceBase2 target;
	final DeviceManager owner;

	RefreshTask(DeviceManager owner, DeviceBase2 target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public void run() {
		this.target.powerOff();
	}
}
