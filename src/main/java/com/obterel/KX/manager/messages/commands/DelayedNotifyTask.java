/*
 * Publishes a receiver event with id 0x160 for one receiver on the server's message bus, run later
 * through the RandomizedTask base class.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ServerMain;

import connect.AppConnection;
import app.event.ReceiverEvent;
import util.RandomizedTask;

class DelayedNotifyTask extends RandomizedTask {
  private static final long DELAY_MS = 50;

  private final RxDevice device;
  private final int action;

  public DelayedNotifyTask(RxDevice device, AppConnection conn, int action) {
    // The device and the 50 ms DELAY_MS are handed to the base class, which handles the
    // scheduling.
    super(device, DELAY_MS);
    this.device = device;

    this.action = action;
    setRandomMax(0);
  }

  @Override
  public void run() {
    try {
      ReceiverEvent receiverEvent = new ReceiverEvent(0x160, device);
      ServerMain.getMessageBus().enqueue(receiverEvent);
    } catch (Exception ignore) {
    }
  }
}
