/*
 * After a 100 ms delay, stores the DI words a device reported for a controller and, when they
 * changed, posts the device status (277). update replaces the words while the task waits.
 */
package com.obterel.KX.manager.devices;

import java.util.Arrays;
import util.DelayedTask;

class DiStatusUpdateTask extends DelayedTask {
	private static final long DELAY_MILLIS = 100;
	final DeviceManager manager;

	private final DeviceBase2 device;
	private int[] values;
	private int controllerId;

	DiStatusUpdateTask(DeviceManager manager, DeviceBase2 device, int[] values, int controllerId) {
		super(device, DELAY_MILLIS);
		this.manager = manager;
		this.device = device;
		this.values = values;
		this.controllerId = controllerId;
	}

	synchronized void update(int[] values, int controllerId) {
		this.values = values;
		this.controllerId = controllerId;
	}

	@Override
	public synchronized void run() {
		if (values == null || Arrays.equals(controllerId == 3 ? device.getBackDIStatus() : device.getDIStatus(), values))
			return;
		device.updateDIStatus(values, controllerId);
		manager.eventBus.alertDevice(277, device);
	}
}
