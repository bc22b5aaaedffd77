/*
 * ScheduledTask built on the client proxy with a 50 ms value. When it runs it asks the proxy to
 * reconnect, and does nothing if the proxy is null.
 */
package com.obterel.KX.manager.devices;

import app.scheduler.ScheduledTask;
import client.ClientProxy;

class ReconnectTimer extends ScheduledTask {
	private final DeviceManager owner;
	private final ClientProxy listener;
	private static final long INTERVAL_MS = 50;

	public ReconnectTimer(DeviceManager owner, ClientProxy listener) {
		super(listener, INTERVAL_MS);
		this.owner = owner;
		this.listener = listener;
	}

	@Override
	public void run() {
		if (listener != null) {
			listener.reconnect();
		}
	}
}
