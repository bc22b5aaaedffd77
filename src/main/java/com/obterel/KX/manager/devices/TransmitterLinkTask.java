/*
 * After a 50 ms delay, tells a transmitter of a same-PC target group how the group is connected:
 * the group's target and its display status go out as a target flag. updateRoute replaces the
 * group while the task still waits, so only the latest state is sent.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

class TransmitterLinkTask extends DelayedTask {
	private static final long DELAY_MILLIS = 50;
	final DeviceManager manager;

	private final TransmitterDevice transmitter;
	private TargetGroup route;

	TransmitterLinkTask(DeviceManager manager, TransmitterDevice transmitter, TargetGroup route) {
		super(transmitter, DELAY_MILLIS);
		this.manager = manager;
		this.transmitter = transmitter;
		this.route = route;
	}

	void updateRoute(TargetGroup route) {
		this.route = route;
	}

	@Override
	public void run() {
		if (transmitter.isPowerOn())
			transmitter.sendTargetFlag(route.getTarget(), route.getDisplayStatus());
	}
}
