/*
 * After a 100 ms delay, stores the net-link words a device reported (controller 3 is its back
 * controller, the others the device itself) and, when they changed, posts the device status
 * (277). update replaces the words while the task waits, so bursts of reports post once.
 */
package com.obterel.KX.manager.devices;

import java.util.Arrays;
import util.DelayedTask;

class NetLinksUpdateTask extends DelayedTask {
	private static final long DELAY_MILLIS = 100;
	final DeviceManager manager;

	private final DeviceBase2 device;
	private short[] values;
	private int controllerId;

	NetLinksUpdateTask(DeviceManager manager, DeviceBase2 device, short[] values, int controllerId) {
		super(device, DELAY_MILLIS);
		this.manager = manager;
		this.device = device;
		this.values = values;
		this.controllerId = controllerId;
	}

	synchronized void update(short[] values, int controllerId) {
		this.values = values;
		this.controllerId = controllerId;
	}

	@Override
	public synchronized void run() {
		boolean back = controllerId == 3;
		if (Arrays.equals(back ? device.getBackNetLinks() : device.getNetLinks(), values))
			return;
		if (back)
			device.setBackNetLinks(values);
		else
			device.setNetLinks(values);
		manager.eventBus.alertDevice(277, device);
	}
}
