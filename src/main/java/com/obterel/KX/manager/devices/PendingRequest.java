/*
 * One-shot timer task a device schedules when it comes up: it starts the asynchronous property
 * read (event 275) and then cancels the timer it ran on.
 */
package com.obterel.KX.manager.devices;

import java.util.Timer;
import java.util.TimerTask;

class PendingRequest extends TimerTask {
	private final DeviceBase2 device;
	private final Timer timer;

	PendingRequest(DeviceBase2 device, Timer timer) {
		this.device = device;
		this.timer = timer;
	}

	@Override
	public void run() {
		device.handleEvent(275);
		timer.cancel();
	}
}
