/*
 * After a 20 ms delay, sends the transmitter's target flag for the current target together with a
 * one-bit mask derived from the transmitter's same-PC connection status. The mask is computed at
 * construction and again whenever setTarget swaps the target. It therefore reflects the status at
 * those moments, not when the task runs.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

class TransmitterTargetStatusTask extends DelayedTask {
    private static final long DELAY_MILLIS = 20;
    final DeviceManager manager;

    private final TransmitterDevice transmitter;
    private DeviceTarget target;
    private byte samePcMask;

    public TransmitterTargetStatusTask(DeviceManager manager, TransmitterDevice transmitter, DeviceTarget target) {
        super(transmitter, DELAY_MILLIS);
        this.manager = manager;
        this.transmitter = transmitter;
        this.target = target;
        computeSamePcMask();
    }

    public void setTarget(Object targetObj) {
        target = (DeviceTarget) targetObj;
        computeSamePcMask();
    }

    private void computeSamePcMask() {
        //status 1..6 maps to bit (status - 1), anything else to no bit
        byte displayFlag = transmitter.getSamePcConnStatus();
        if (displayFlag > 0 && displayFlag < 7) {
            // For example, status 3 gives 1 << 2 = 0x04, and status 6 gives 0x20.
            samePcMask = (byte) (1 << (displayFlag - 1));
        } else {
            samePcMask = 0;
        }
    }

    @Override
    public void run() {
        if (transmitter != null) {
            transmitter.sendTargetFlag(target, samePcMask);
        }
    }
}
