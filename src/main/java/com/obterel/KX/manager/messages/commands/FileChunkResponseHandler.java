/*
 * Response waiter created with the first upload packet, with a timeout in seconds passed to
 * SyncResponseWaiter. It accepts a SUCCESS reply. For any other result code it sets the owning
 * command's cancelled flag, so the sender refuses the remaining packets.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.main.ResultCode;

import app.net.Packet;
import app.net.SyncResponseWaiter;

class FileChunkResponseHandler extends SyncResponseWaiter {
  final FileUploadSender owner;

  FileChunkResponseHandler(FileUploadSender owner, Packet packet, int timeoutSeconds) {
    super(packet, timeoutSeconds);
    this.owner = owner;
  }

  @Override
  public boolean accepts(Packet packet) {
    if (packet.getRC() == ResultCode.SUCCESS) {
      return true;
    } else {
      owner.owner.cancelled = true;
      FileUploadCommand.LOG.debug("Got {} {}", packet.getCmd(), packet.getRC());
      return false;
    }
  }
}
