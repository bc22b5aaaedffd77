/*
 * Adapts a visitor and its target device to Runnable; the visitor's result is discarded.
 */
package com.obterel.KX.manager.devices;

final class CallbackRunnable implements Runnable {
	final DeviceVisitor callback;
	final DeviceBase2 target;
	
	CallbackRunnable(DeviceVisitor callback, DeviceBase2 target) {
		this.callback = callback;
		this.target = target;
	}
	
	@Override
	public void run() {
		this.callback.visit(target);
	}
}
