/*
 * Builds a packet with command id 0x130 from source and destination ids, a streams byte and a
 * session string, and forwards it over the peer connection given at construction. The static
 * template is created once from the field format and shared by every call, so build can be used
 * without an instance.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class OpenSessionCommand extends DeviceHandler {
  private static final String format = "D8<srcId>D8<destId>D1<streams>S32<sessionId>";
  static PacketBuilder template = AbstractCommand.createMatcher(format);

  public OpenSessionCommand(ConnectionHandler peer) {
    super(null, null, peer);
  }

  public static Packet build(byte[] srcId, byte[] destId, byte streams, String sessionId) {
    // The values are given in the same order as the fields in format; reordering either side
    // mismatches them.
    return template.createPacket(0x130, new Object[] {srcId, destId, streams, sessionId});
  }

  public ResultCode send(byte[] srcId, byte[] destId, byte streams, String sessionId) {
    Packet packet = build(srcId, destId, streams, sessionId);
    // A null packet is not treated as an error: nothing is sent and SUCCESS is still returned.
    if (packet != null) {
      try {
        forward(packet);
      } catch (IOException e) {
        e.printStackTrace();
        return ResultCode.SEND_DATA_FAIL;
      }
    }
    return ResultCode.SUCCESS;
  }
}
