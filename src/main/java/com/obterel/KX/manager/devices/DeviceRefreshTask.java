/*
 * After a 50 ms delay, drops a client proxy's sessions: its stream-access receivers go and its
 * connection is closed, so the client logs in again.
 */
package com.obterel.KX.manager.devices;

import client.ClientProxy;
import util.DelayedTask;

class DeviceRefreshTask extends DelayedTask {
	private static final long DELAY_MILLIS = 50;
	final DeviceManager manager;
	private final ClientProxy proxy;

	DeviceRefreshTask(DeviceManager manager, ClientProxy proxy) {
		super(proxy, DELAY_MILLIS);
		this.manager = manager;
		this.proxy = proxy;
	}

	@Override
	public void run() {
		proxy.close();
	}
}
