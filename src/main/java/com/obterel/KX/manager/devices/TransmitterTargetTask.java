/*
 * After a 50 ms delay, asks the transmitter to send a target request for the most recently set
 * target. setTarget can replace the target before the task runs, and a null transmitter makes run
 * do nothing.
 */
package com.obterel.KX.manager.devices;

import util.DelayedTask;

class TransmitterTargetTask extends DelayedTask {
    private static final long DELAY_MILLIS = 50;
    final DeviceManager manager;

    private final TransmitterDevice transmitter;
    private DeviceTarget target;

    public TransmitterTargetTask(DeviceManager manager, TransmitterDevice transmitter, DeviceTarget target) {
        super(transmitter, DELAY_MILLIS);
        this.manager = manager;
        this.transmitter = transmitter;
        this.target = target;
    }

    void setTarget(Object targetObj) {
        target = (DeviceTarget) targetObj;
    }

    @Override
    public void run() {
        if (transmitter != null) {
            transmitter.sendTargetRequest(target);
        }
    }
}
