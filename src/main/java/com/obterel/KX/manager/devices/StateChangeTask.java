package com.obterel.KX.manager.devices;

/**
 * Runnable that applies state 1 to one receiver when run.
 */
class StateChangeTask implements Runnable {
	final RxDevice target;
	final DeviceManager owner;

	StateChangeTask(DeviceManager owner, RxDevice target) {
		this.owner = owner;
		this.target = target;
	}

	@Override
	public void run() {
		this.target.applyState(1);
	}
}
