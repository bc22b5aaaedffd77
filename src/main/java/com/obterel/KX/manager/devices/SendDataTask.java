/*
 * Runnable that sends a stored byte array to one receiver as command bytes when run.
 */
package com.obterel.KX.manager.devices;

class SendDataTask implements Runnable {
	final RxDevice target;
	final byte[] data;
	final DeviceManager owner;

	SendDataTask(DeviceManager owner, RxDevice target, byte[] data) {
		this.owner = owner;
		this.target = target;
		this.data = data;
	}

	@Override
	public void run() {
		target.sendCommandBytes(data);
	}
}
