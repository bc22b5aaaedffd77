/*
 * Sends a device name and port number to the peer as command 0x110, returning SEND_DATA_FAIL when
 * the packet cannot be built or forwarding throws.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class PortSetCommand extends DeviceHandler {
  private static final String format = "S32I2";
  PacketBuilder template = AbstractCommand.createMatcher(format);

  public PortSetCommand(ConnectionHandler peer) {
    super(null, null, peer);
  }

  public ResultCode send(String devName, int port) {
    // The port is narrowed to short, so values above 32767 keep only their low 16 bits, e.g. 40000
    // is sent with the same bits as -25536.
    Packet packet = template.createPacket(0x110, new Object[] {devName, (short) port});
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
