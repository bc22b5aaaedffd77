/*
 * Receives one numbered chunk of certificate data from a connected transmitter. It passes the
 * sequence number and bytes to the transmitter's handleFrameChunk, which is responsible for
 * putting the chunks together. Chunks from non-transmitter connections are dropped, and no reply
 * packet is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.TransmitterDevice;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

/**
 * The ATEN Protocol 0x050C
 */
public class ClientCsrChangedCommand extends PacketHandler2 {
    public static final int INCOMMAND_ID = 0x050C;

    public static final String FMT_CLIENT_CSR_CHANGED = "I2<sequence>V2<cert>";

    // Input
    public int sequence = 0;
    public byte[] cert;

    public ClientCsrChangedCommand() {
        super(FMT_CLIENT_CSR_CHANGED);
        setValidationRequired(false);
    }

    @Override
    public Packet createResponse(PacketContext cntxt) {
        ConnectedDevice connectedDevice = getConnection().getConnectedDevice();
        if (connectedDevice != null && connectedDevice instanceof TransmitterDevice) {
            TransmitterDevice tx = (TransmitterDevice) connectedDevice;
            // The sequence number is passed along with the data so the transmitter can place each
            // chunk.
            tx.handleFrameChunk(sequence, cert);
        }
        return null;
    }
}
