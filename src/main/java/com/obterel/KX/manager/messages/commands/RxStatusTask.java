/*
 * Delayed task that applies a transmitter's receiver status list through the SIF's updateRxStatus.
 * RxStatusCommand creates it with a 50 ms delay, and before it runs RxStatusCommand may swap in a
 * newer array through setRxStatus. Any ManagerException from the update is swallowed, so a failed
 * update is simply dropped.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.session.RxModeRecord;

import util.DelayedTask;

/**
 * Delayed task applying the RX status received from a transmitter.
 */
class RxStatusTask extends DelayedTask {
    private final static long DELAY_MS = 50;
    private final TransmitterDevice device;
    private RxModeRecord[] rxStatus;

    /**
     * Constructor for this task
     * @param device parent device for this task
     * @param rxStatus RX status received from client
     */
    public RxStatusTask(TransmitterDevice device, RxModeRecord[] rxStatus) {
        super(device, DELAY_MS);
        this.device = device;
        this.rxStatus = rxStatus;
        setRandomMax(0);
    }

    @Override
    public void run() {

        try {
            // Sends whichever array was stored last, whether it came from the constructor or a
            // later setRxStatus call.
            RxStatusCommand.getSIF().updateRxStatus(device, rxStatus);
        } catch (ManagerException e) {
            // ignored
        }
    }

    /**
     * Replaces the reference only. The whole list from the newest message takes the place of the
     * old one, with no merging.
     */
    public void setRxStatus(RxModeRecord[] rxStatus) {
        this.rxStatus = rxStatus;
    }

}
