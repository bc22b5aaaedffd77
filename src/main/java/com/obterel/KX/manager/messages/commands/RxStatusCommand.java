/*
 * Receives a list of receiver status records from a connected transmitter. It schedules a delayed
 * RxStatusTask that applies the records through the SIF. When a task for the same transmitter is
 * already pending, that task's array is replaced instead, so quick successive messages result in
 * one update using the latest list. Non-transmitter connections are ignored, and no reply packet
 * is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.session.RxModeRecord;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import util.DelayedTask;

/**
 * The ATEN Protocol 0x0118 RX status sent by a transmitter.<br>
 * The received status is applied to the transmitter by a delayed task.
 */
public class RxStatusCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x0118;

    // Command 0x0118 - RX status list: RX id, mode, reserved
    public static final String FMT_CONNECTION_START = "A0<rxStatus>[D8<rxId>I2<mode>D2<reserved>]";

    // Input
    public RxModeRecord[] rxStatus;

    /**
     * Default Constructor
     */
    public RxStatusCommand() {
        super(FMT_CONNECTION_START);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        ConnectedDevice connDev = getConnection().getConnectedDevice();
        if ((connDev != null) && (connDev instanceof TransmitterDevice)) {
            TransmitterDevice tx = (TransmitterDevice) connDev;
            // The status is applied after a short delay; a pending task is updated instead of creating another one
            synchronized (DelayedTask.class) {
                RxStatusTask task2 = (RxStatusTask) DelayedTask.findPending(tx, RxStatusTask.class);
                if (task2 == null) {
                    // Not found pending task then create one
                    new RxStatusTask(tx, rxStatus).schedule();
                } else {
                    // Found pending task for this device
                    task2.setRxStatus(rxStatus);
                }

            }
        }

        return null;
    }
}
