/*
 * ReceiverDelayedTask whose retries value is set to 3 after the superclass constructor runs.
 */
package com.obterel.KX.manager.devices;

class ModeThreeTask extends ReceiverDelayedTask {
	public ModeThreeTask(RxDevice receiver) {
		super(receiver);
		retries = 3;
	}
}
