/*
 * One transmitter of a target together with the bit mask of the target's stream slots it fills
 * (bit i for slot i), as built by DeviceTarget.getTargets.
 */
package com.obterel.KX.manager.devices;

public class TxRef {
	public final TransmitterDevice tx;
	public int index;

	public TxRef(TransmitterDevice tx, int index) {
		this.tx = tx;
		this.index = index;
	}
}
