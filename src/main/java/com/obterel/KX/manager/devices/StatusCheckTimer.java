/*
 * Scheduled check that clears a preset's connection status through DeviceManager when the
 * preset's status is 1 or 2 and its count() is exactly 1.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ServerMain;
import app.scheduler.ScheduledTask;

class StatusCheckTimer extends ScheduledTask {
	private final Device device;

	private static final long TIMEOUT_MS = 1000L;

	public static void schedule(Device device) {
		// Holding the ScheduledTask class lock joins the isScheduled check and the start into one
		// step, so two callers of schedule cannot both start a timer for the same device.
		synchronized (ScheduledTask.class) {
			if (!ScheduledTask.isScheduled(device, StatusCheckTimer.class)) {
				new StatusCheckTimer(device).start();
			}
		}
	}

	protected int attempts = 2;

	public StatusCheckTimer(Device device) {
		super(device, TIMEOUT_MS);
		this.device = device;
	}

	@Override
	public void run() {
		int st = device.getStatus();
		if ((st == 1 || st == 2) && device.count() == 1) {
			ServerMain.getDeviceManager().clearPresetStatus(device);
		}
	}
}
