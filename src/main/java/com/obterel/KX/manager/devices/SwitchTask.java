/*
 * Runnable that carries one receiver action to run later. Mode 2 sends a login-required message
 * with the label. Any other mode sets the session description to a fixed value and connects:
 * through connectWithTarget when the payload is a DeviceConfig, otherwise through
 * connectWithStreams.
 */
package com.obterel.KX.manager.devices;

import app.vm.DeviceConfig;

class SwitchTask implements Runnable {
	private final RxDevice target;
	private final DeviceProperties session;
	private final Object payload;
	private final String label;
	private final int mode;
	private final int timeout;
	private final int retryCount;
	private final int flags;
	private final DeviceManager owner;

	SwitchTask(DeviceManager owner, int mode, RxDevice target, String label, Object payload, DeviceProperties session,
			int timeout, int retryCount, int flags) {
		this.owner = owner;
		this.mode = mode;
		this.target = target;
		this.label = label;
		this.payload = payload;
		this.session = session;
		this.timeout = timeout;
		this.retryCount = retryCount;
		this.flags = flags;
	}

	@Override
	public void run() {
		if (mode == 2) {
			target.sendLoginRequired(false, label);
		} else if (payload instanceof DeviceConfig) {
			session.setDescription("11112222");
			target.connectWithTarget(session, (DeviceConfig) payload, timeout, retryCount, flags);
		} else {
			session.setDescription("11112222");
			// Any payload that is not a DeviceConfig must be a DeviceTarget, or this cast throws
			// ClassCastException.
			target.connectWithStreams(session, (DeviceTarget) payload, timeout, retryCount, flags);
		}
	}
}
