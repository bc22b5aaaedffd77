/*
 * Replies to a peer with the alarm records of the transmitters its receiver has access to, sent as
 * command 0x41D. The connected device is taken from the peer's connection, and for a transmitter
 * its getBiTReceiver is used instead. Each target id is looked up in the device manager, and
 * transmitters with alarm data are collected into a record array trimmed to size. The result code
 * and that array are then written through the output format.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.Arrays;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TargetAccess;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.devices.TxAlarmRecord;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import app.net.ConnectionHandler;
import protocol.DeviceHandler;
import protocol.PacketHandler;

public class TxAlarmCommand extends DeviceHandler {

  private static final String format = "R2<rc>A0[D24<txAlarm>]";

  public TxAlarmCommand(ConnectionHandler peer) {
    super(null, null, format);
    setPeer(peer);
  }

  public ResultCode send(String command) {
    // The connected device must be a DeviceBase2, and if it is not a transmitter it must be a
    // receiver, otherwise these casts throw ClassCastException.
    DeviceBase2 dev = (DeviceBase2) getPeer().getAppConnection().getConnectedDevice();
    RxDevice rx = null;

    if (dev instanceof TransmitterDevice) {
      rx = ((TransmitterDevice) dev).getBiTReceiver();
    } else {
      rx = (RxDevice) dev;
    }

    // With no receiver, no reply is sent at all, yet SUCCESS is still returned.
    if (rx != null) {
      TargetAccess[] txIds = rx.getTargetAccessArray();
      DeviceManager deviceList = ServerMain.getDeviceManager();

      // Sized for the case where every target qualifies; count tracks how many leading slots are
      // filled.
      TxAlarmRecord[] alarms = new TxAlarmRecord[txIds.length];
      int count = 0;
      for (TargetAccess s : txIds) {
        String devId = s.getId();
        TransmitterDevice tx = deviceList.findTransmitter(devId);
        if (tx != null) {
          // Unknown transmitters and those without alarm data are skipped.
          if (tx.getTxAlarm() != null) {
            // for "0x31C", transmitters whose alarm byte 8 is zero are skipped
            if (!command.equalsIgnoreCase("0x31C") || tx.getTxAlarm()[8] != 0) {
              TxAlarmRecord record = new TxAlarmRecord();
              record.setId(devId);
              record.setTxAlarm(tx.getTxAlarm());
              alarms[count++] = record;
            }
          }
        }
      }

      // Trims the unused tail, e.g. 5 targets of which 2 qualify give a 2-element array, so no
      // null records reach the output.
      alarms = Arrays.copyOf(alarms, count);
      getOutputMatcher().sendResponse(new PacketHandler(this, getPeer().getAppConnection()),
          0x41D, new Object[] {0, alarms});
    }
    return ResultCode.SUCCESS;
  }
}
