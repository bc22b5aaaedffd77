/*
 * After half a second, rebuilds the connect relations between receivers and targets, so access
 * states follow a change. One task waits per owner (a receiver, or the manager for a refresh of
 * everything); the source and reason are logged.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

class ReceiverRefreshTask extends DelayedTask {
	private static final long DELAY_MILLIS = 500;
	final DeviceManager manager;
	private final String sourceId;
	private final String reason;

	ReceiverRefreshTask(DeviceManager manager, Object owner, String sourceId, String reason) {
		super(owner, DELAY_MILLIS);
		this.manager = manager;
		this.sourceId = sourceId;
		this.reason = reason;
	}

	@Override
	public void run() {
		DeviceManager.logger.debug("Refresh from {}: {}", sourceId, reason);
		manager.syncAll();
	}
}
