/*
 * Receives a combined-mode status from a connected transmitter. It schedules a delayed
 * CombinedModeTask that applies the mode through the SIF. When a task for the same transmitter is
 * still pending, that task is given the newer mode instead of a second task being created. Several
 * messages arriving within the delay therefore collapse into one update that applies the latest
 * mode. Messages from any other connection type are ignored, and no reply packet is returned.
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
 * The ATEN Protocol 0x011E combined mode status sent by a transmitter.<br>
 * The received mode is applied to the transmitter by a delayed task.
 */
public class CombinedModeCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x011E;

    // Command 0x011E - Status for combined mode
    // I2 - Status mode, D32/I2/I2 status for client devices
    public static final String FMT_CONNECTION_START = "I2<combinedMode>I2<combinedReserved>A0<clientStatus>[D32<sessionId>I2<mode>I2<reserved>]";

    // Input
    public short combinedMode;
    public short combinedReserved;
    public RxModeRecord[] clientStatus;

    /**
     * Default Constructor
     */
    public CombinedModeCommand() {
        super(FMT_CONNECTION_START);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        ConnectedDevice connDev = getConnection().getConnectedDevice();
        // Only transmitters are handled. A null device or a receiver connection falls through to
        // the null return.
        if ((connDev != null) && (connDev instanceof TransmitterDevice)) {
            TransmitterDevice tx = (TransmitterDevice) connDev;
            // The mode is applied after a short delay; a pending task is updated instead of creating another one
            synchronized (DelayedTask.class) {
                CombinedModeTask task2 = (CombinedModeTask) DelayedTask.findPending(tx, CombinedModeTask.class);
                if (task2 == null) {
                    // Not found pending task then create one
                    new CombinedModeTask(tx, combinedMode).schedule();
                } else {
                    // Found pending task for this device
                    task2.setParameter(combinedMode);
                }
            }
        }

        return null;
    }
}
