/*
 * Sends one data block to the peer connection as command 0x344, using a template built per command
 * object.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class DataBlockCommand extends DeviceHandler {
  private static final String format = "X4D128";
  PacketBuilder template = AbstractCommand.createMatcher(format);

  public DataBlockCommand(ConnectionHandler peer) {
    super(null, null, peer);
  }

  public ResultCode send(byte[] block) {
    Packet packet = template.createPacket(0x344, new Object[] {block, 0});
    // A null packet from createPacket sends nothing and gives SEND_DATA_FAIL, as does a forwarding
    // IOException.
    if (packet != null) {
      try {
        forward(packet);
      } catch (IOException e) {
        e.printStackTrace();
        return ResultCode.SEND_DATA_FAIL;
      }
    } else {
      return ResultCode.SEND_DATA_FAIL;
    }
    return ResultCode.SUCCESS;
  }
}
