/*
 * Progress of one firmware upgrade on one device: the upgrade sequence number, the phase
 * (DeviceBase2.UPGRADE_PHASE_*), the job counts and the last error code. Every update is
 * published as an UpgradeEvent carrying a snapshot, so listeners see the values of that moment.
 */
package com.obterel.KX.manager.devices;

import app.event.UpgradeEvent;

public class UpgradeStatus {
	private final DeviceBase2 device;
	private final String deviceId;
	public final int sequence;
	public int phase;
	public int jobTotal = -1;
	public int jobDone = -1;
	public int errCode;

	public UpgradeStatus(DeviceBase2 device, int sequence) {
		this(device, sequence, DeviceBase2.UPGRADE_PHASE_IDLE, 0);
	}

	public UpgradeStatus(DeviceBase2 device, int sequence, int phase, int errCode) {
		this.device = device;
		this.deviceId = device == null ? null : device.getId();
		this.sequence = sequence;
		this.phase = phase;
		this.errCode = errCode;
	}

	/**
	 * A job count of -1 keeps the current value.
	 */
	public void update(int phase, int jobTotal, int jobDone, int errCode) {
		this.phase = phase;
		if (jobTotal != -1)
			this.jobTotal = jobTotal;
		if (jobDone != -1)
			this.jobDone = jobDone;
		this.errCode = errCode;
		if (device != null && device.eventBus != null)
			device.eventBus.enqueueUnlogged(new UpgradeEvent(device, this));
	}

	public UpgradeStatus snapshot() {
		UpgradeStatus s = new UpgradeStatus(device, sequence, phase, errCode);
		s.jobTotal = jobTotal;
		s.jobDone = jobDone;
		return s;
	}

	public String getDeviceId() {
		return deviceId;
	}
}
