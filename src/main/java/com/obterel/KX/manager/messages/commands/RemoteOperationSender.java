/*
 * Runnable that forwards the operation of a RemoteOperationCommand to one device, by building an
 * OperationSendCmd on the device's peer connection and sending it with that device's session id.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;

class RemoteOperationSender implements Runnable {
  final RemoteOperationCommand owner;
  final DeviceBase2 device;

  RemoteOperationSender(RemoteOperationCommand owner, DeviceBase2 device) {
    this.owner = owner;
    this.device = device;
  }

  @Override
  public void run() {
    OperationSendCmd broadcastCommand =
        new OperationSendCmd(device.getPeer());
    // The operation is narrowed to short, so only its low 16 bits are sent.
    broadcastCommand.sendOperation(9, (short) owner.operation, new byte[0],
        device.getSessionId());

  }
}
