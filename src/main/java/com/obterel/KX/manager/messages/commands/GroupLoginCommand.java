/*
 * Sends command 0x268 carrying a group id, user name and password to the peer connection given at
 * construction. Unlike some senders here, its template is an instance field built anew for each
 * command object.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.DeviceHandler;
import protocol.PacketBuilder;

public class GroupLoginCommand extends DeviceHandler {
  private static final String format = "D16<groupId>S32<username>S32<password>";
  PacketBuilder template = AbstractCommand.createMatcher(format);

  public GroupLoginCommand(ConnectionHandler peer) {
    super(null, null, peer);
  }

  public ResultCode send(byte[] groupId, String user, String passwd) {
    // Any exception, from packet creation as well as from forwarding, is reported as
    // SEND_DATA_FAIL; a null packet sends nothing and gives SEND_DATA_FAIL too.
    try {
      Packet packet =
          template.createPacket(0x268, new Object[] {groupId, user, passwd});

      if (packet != null) {
        forward(packet);
      } else {
        return ResultCode.SEND_DATA_FAIL;
      }

    } catch (Exception ignore) {
      ignore.printStackTrace();
      return ResultCode.SEND_DATA_FAIL;
    }
    return ResultCode.SUCCESS;
  }
}
