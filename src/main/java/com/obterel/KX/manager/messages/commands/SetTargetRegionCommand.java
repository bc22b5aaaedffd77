/*
 * Sends a set-target-region packet that places one target at a single cell. sendTargetRegion packs
 * the 16-byte target ID, a zero reserved word, the x and y positions as bytes, and fixed counts of
 * 1, then forwards the packet. Exceptions from build or forward are printed and turned into
 * SEND_DATA_FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

/**
 * The ATEN Protocol 0x0142 "Command: Set target region",
 * which can be used to set region to target.<br>
 * For example:<br>
 * <blockquote><pre>
 *    sender.sendTargetRegion(byte[] id, int x, int y);</pre></blockquote>
 */
public class SetTargetRegionCommand extends DeviceHandler {
    private static final String FMT_SET_TARGET_REGION = "D16<targetId>I4<reserved>D1<xpos>D1<xcount>D1<ypos>D1<ycount>";

    /**
     * Commands are created using corresponding FMT statement.
     */
    PacketBuilder sender = AbstractCommand.createMatcher(FMT_SET_TARGET_REGION);

    /**
     * Class Constructor
     * @param cHandl the ConnectionHandler handles connection
     */
    public SetTargetRegionCommand(ConnectionHandler cHandl) {
        super(null, null, cHandl);
    }

    /**
     * This method sends the corresponding 0x0142 message.
     * @param targetId the Target ID
     * @param x the x position
     * @param y the y position
     * @return ResultCode
     */
    public ResultCode sendTargetRegion(byte[] targetId, int x, int y) {
        Packet packet;

        try {
            // 322 is 0x0142 in decimal. The array order follows the format: target ID, reserved 0,
            // xpos, xcount, ypos, ycount. x and y are narrowed to bytes, and both counts are
            // always 1.
            packet = sender.build(322, new Object[] { targetId, 0, (byte) x, (byte) y, (byte) 0x01, (byte) 0x01 });

            // When build returns null, nothing is forwarded and the method returns SEND_DATA_FAIL.
            if (packet != null) {
                forward(packet);
            } else {
                return ResultCode.SEND_DATA_FAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ResultCode.SEND_DATA_FAIL;
        }

        return ResultCode.SUCCESS;
    }
}
