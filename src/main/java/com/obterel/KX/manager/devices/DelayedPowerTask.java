/*
 * Timer task that sets flag 0 on each non-null, powered-on device to the given value and then
 * cancels its own timer, so that timer does no further work.
 */
package com.obterel.KX.manager.devices;

import java.util.Timer;
import java.util.TimerTask;

class DelayedPowerTask extends TimerTask {
	final boolean powerOn;
	final DeviceBase2[] devices;
	final Timer timer;
	final DeviceManager owner;

	DelayedPowerTask(DeviceManager owner, DeviceBase2[] devices,
			boolean powerOn, Timer timer) {
		super();
		this.owner = owner;
		this.devices = devices;
		this.powerOn = powerOn;
		this.timer = timer;
	}

	@Override
	public void run() {
		for (DeviceBase2 device : this.devices) {
			if (device == null || !device.isPowerOn())
				continue;
			device.sendFlagUpdate(0, powerOn);
		}
		timer.cancel();
	}
}
