/*
 * Delayed task that pushes a transmitter's combined mode to the SIF. It is created and updated by
 * CombinedModeCommand under the DelayedTask.class lock. When the task runs, it compares the stored
 * mode with the device's current one and calls setClientConnStatusMode only when they differ.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.TransmitterDevice;

import util.DelayedTask;

/**
 * Delayed task applying the combined mode received from a transmitter.
 */
class CombinedModeTask extends DelayedTask {
    private final static long DELAY_MS = 50;
    private final TransmitterDevice device;
    private short mode;

    /**
     * Constructor for this task
     * @param device parent device for this task
     * @param mode mode received from client
     */
    public CombinedModeTask(TransmitterDevice device, short mode) {
        // The task is registered against this device with a 50 ms delay. findPending relies on the
        // device when looking up a task to reuse.
        super(device, DELAY_MS);
        this.device = device;
        this.mode = mode;
        setRandomMax(0);
    }

    @Override
    public void run() {
        // Skips the SIF call when the device already reports this mode, so repeated identical
        // status messages cause no update.
        if (device.getClientConnStatusMode() != mode){
            // Only modify if mode is different
            CombinedModeCommand.getSIF().setClientConnStatusMode(device, mode);
        }
    }

    /**
     * Called while the task is still pending, so the mode read in run is the latest one received.
     */
    void setParameter(short mode) {
        this.mode = mode;
    }
}
