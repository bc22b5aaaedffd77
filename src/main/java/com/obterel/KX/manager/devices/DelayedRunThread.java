/*
 * Thread that waits a random time below maxDelay milliseconds before visiting one device,
 * spreading out threads started together.
 */
package com.obterel.KX.manager.devices;

import java.util.Random;

final class DelayedRunThread extends Thread {
	final int maxDelay;
	final DeviceVisitor callback;
	final DeviceBase2 target;

	DelayedRunThread(String name, int maxDelay, DeviceVisitor callback, DeviceBase2 target) {
		super(name);
		this.maxDelay = maxDelay;
		this.callback = callback;
		this.target = target;
	}

	@Override
	public void run() {
		// A zero or negative maxDelay skips the wait, so nextInt never gets a bound below 1.
		if (this.maxDelay > 0) {
			Random rand = new Random();
			int delay = rand.nextInt(this.maxDelay);
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		this.callback.visit(target);
	}
}
