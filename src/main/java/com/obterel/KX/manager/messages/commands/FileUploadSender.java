/*
 * Sends each packet of an upload for a FileUploadCommand, sharing that command's counters,
 * listener and cancel flag. Packets before the last report progress, and the first one also
 * registers a FileChunkResponseHandler; all of them are throttled. After sending the last packet
 * the sender blocks for the reply registered with the first one and restores the connection's idle
 * timeout. It then reports the outcome to the listener and, for a Group device, as an event. The
 * SequenceCounter decides from the command value which packet is first or last.
 */
package com.obterel.KX.manager.messages.commands;

import java.io.IOException;

import com.obterel.KX.manager.main.ResultCode;

import app.net.AcceptedConnection;
import connect.AppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import protocol.ChunkedSequenceCounter;
import protocol.PacketSender;
import protocol.SequenceCounter;
import redundancy.Group;

public class FileUploadSender implements PacketSender {

  private AppConnection connection;
  /**
   * ChunkedSequenceCounter when built with the three-argument constructor, whose boolean value is
   * not otherwise used.
   */
  private final SequenceCounter packetAttr;

  final FileUploadCommand owner;

  public FileUploadSender(FileUploadCommand owner, AppConnection connection) {
    this.owner = owner;
    this.connection = connection;
    packetAttr = new SequenceCounter();
  }

  public FileUploadSender(FileUploadCommand owner, AppConnection connection,
      boolean urgent) {
    this.owner = owner;
    this.connection = connection;
    packetAttr = new ChunkedSequenceCounter();
  }

  /**
   * @return the packetAttr
   */
  @Override
  public SequenceCounter getPacketAttr() {
    return packetAttr;
  }

  @Override
  public ResultCode sendPacket(Packet packet, int command, long offset, int sequence,
      long length) throws IOException {

    // Once a failure reply has set cancelled, every further packet is refused with FAIL.
    if (owner.cancelled) {
      return ResultCode.FAIL;
    }

    if (!packetAttr.isLast(command)) {
      // onStart fires only before the first counted packet.
      if (owner.packetCount == 0) {
        if (owner.listener != null) {
          owner.listener.onStart(length, owner.fileNames, connection.getRemoteAddr());
        }
      }

      if (owner.listener != null) {
        long now = System.currentTimeMillis();
        // With the default 1000 ms, a packet 1200 ms after the last report triggers onChunk and
        // one 800 ms after does not. A non-SUCCESS result from the listener aborts the send and is
        // returned.
        if (owner.progressInterval == 0 || now - owner.lastProgressTime > owner.progressInterval) {
          ResultCode rc = owner.listener.onChunk(owner.packetCount, offset, length);
          if (rc != ResultCode.SUCCESS) {
            return rc;
          }
          owner.lastProgressTime = now;
        }
      }

      owner.packetCount++;

      // The response handler is registered with the first packet, so the device's reply can be
      // collected after the last one.
      if (packetAttr.isFirst(command)) {
        owner.responseHandler =
            new FileChunkResponseHandler(this, packet,
                30 + (int) (owner.totalSize / (1024 * 1024)));
        connection.sendWithResponse(owner.responseHandler, packet);

      } else {
        connection.send(packet);
      }

      // A pause applies only to this packet unless it is set again below.
      owner.interval = 0;

      if (owner.startTime == 0) {
        owner.startTime = System.currentTimeMillis();
      }

      // On every 500th packet, if under 50 ms have passed since startTime was last set, it sleeps
      // 50 ms and restarts the window. E.g. 500 packets in 30 ms cause a pause, while 500 in 80 ms
      // do not.
      if (owner.packetCount % 500 == 0) {
        long timestamp = System.currentTimeMillis();
        if (timestamp - owner.startTime < 50) {
          owner.interval = 50;
          owner.startTime = timestamp;
        }
      }

      if (owner.interval > 0) {
        try {
          Thread.sleep(owner.interval);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
          Thread.currentThread().interrupt();
        }
      }
      return ResultCode.SUCCESS;

    } else {
      // The last packet is counted too, so onSend reports the full packet count.
      owner.packetCount++;

      connection.send(packet);

      FileUploadCommand.LOG.debug("Last packet sent to {}", connection.getRemoteAddr());

      if (owner.listener != null) {
        owner.listener.onSend(owner.packetCount, length, connection.getRemoteAddr());
      }

      try {
        // Blocks until the reply arrives or the timeout passes; a null result is treated as no
        // reply.
        Packet response = owner.responseHandler.getResponse();
        ((AcceptedConnection) connection).setMaxIdleTime(owner.savedMaxIdleTime);

        Group group = null;
        ConnectedDevice dev = connection.getConnectedDevice();
        if (dev != null && dev instanceof Group) {
          group = (Group) dev;
        }

        if (response == null) {
          if (owner.listener != null) {
            owner.listener.onEnd();
          }
          FileUploadCommand.LOG.debug("No response from {}", connection.getRemoteAddr());
          if (group != null) {
            // Group devices get event 20511 when no reply came and 20510 when one did, whatever
            // its result code.
            group.fireEvent(20511, null);
          }
          return ResultCode.NO_RESPONSE;

        } else {
          if (owner.listener != null) {
            owner.listener.onResponse(response.getRC(), response);
          }

          FileUploadCommand.LOG.debug("File sent to {} successfully",
              connection.getRemoteAddr());

          if (group != null) {
            group.fireEvent(20510, null);
          }

          // The caller receives the result code from the device's reply, which may itself be a
          // failure.
          return response.getRC();
        }

      } catch (InterruptedException ex) {
        ex.printStackTrace();
        ((AcceptedConnection) connection).setMaxIdleTime(owner.savedMaxIdleTime);
        Thread.currentThread().interrupt();
        return ResultCode.FAIL;
      }
    }
  }
}
