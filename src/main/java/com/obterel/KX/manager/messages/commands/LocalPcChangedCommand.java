/*
 * Handles incoming command 0x12A from a receiver, whose rxId, action and sessionId fields are
 * filled from the format before createResponse runs. It stores the action on the receiver as the
 * attribute "switched2LocalPC" and logs the event. It then schedules a DelayedNotifyTask so
 * listeners are told after a short delay; no reply packet is returned.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;

import connect.AppConnection;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

public class LocalPcChangedCommand extends PacketHandler2 {

  public static final String FMT_TX_LOCAL_PC_CHANGED =
      "X4<reserved>D8<rxId>D1<action>S32<sessionId>";

  public LocalPcChangedCommand() {
    super(FMT_TX_LOCAL_PC_CHANGED);
    setValidationRequired(false);
  }
  
  public static final int INCOMMAND_ID = 0x12A;

  public byte rxId[];
  public byte action;
  public String sessionId;

  @Override
  public Packet createResponse(PacketContext context) {
    ConnectedDevice device = context.getConnectedDevice();
    AppConnection conn = context.getConnection();
    // Senders that are not receivers are ignored without logging.
    if (device instanceof RxDevice) {
      RxDevice rx = (RxDevice) device;
      rx.setAttribute("switched2LocalPC", action);

      System.err.printf("********[0x12A]: rxId=%s(%s@%s), action=%d, session=%s%n",
          rx.getId(), StringUtils2.bytesToString(rxId), conn.getRemoteAddr(), action, sessionId);
      // The attribute is written before the task is scheduled, so it is already set when the
      // delayed event is published.
      new DelayedNotifyTask(rx, conn, action).schedule();
    }
    return null;
  }
}
