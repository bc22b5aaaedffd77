/*
 * Handles incoming command 0x26E, whose ipAddr and operation fields are filled from FMT_inCOMMAND
 * before createResponse runs. For a DeviceBase2 sender it turns the raw address into text and
 * looks up the receiver with that address. If there is none, it takes the receiver returned by the
 * matching transmitter's getBiTReceiver. If that receiver is powered on, the operation goes to a
 * RemoteOperationSender on the server's task dispatcher. No reply packet is ever produced.
 */
package com.obterel.KX.manager.messages.commands;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ServerMain;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

public class RemoteOperationCommand extends PacketHandler2 {

  public static final String FMT_inCOMMAND = "X4D4<ipAddr>D1<operation>";

  public RemoteOperationCommand() {
    super(FMT_inCOMMAND);
    setValidationRequired(false);
  }

  public static final int INCOMMAND_ID = 0x26E;

  public byte ipAddr[];
  public int operation;

  @Override
  public Packet createResponse(PacketContext context) {
    ConnectedDevice device = context.getConnectedDevice();
    if (device instanceof DeviceBase2) {
      System.err.println("     0x26E. Ipaddress:" + StringUtils2.bytesToString(ipAddr) + " operation:"
          + operation);
      String ipAddr2;
      try {
        // InetAddress.getByAddress accepts only 4 or 16 bytes; any other length throws
        // UnknownHostException and the command is dropped without a reply.
        InetAddress addr = InetAddress.getByAddress(ipAddr);
        ipAddr2 = addr.getHostAddress();
      } catch (UnknownHostException e) {
        return null;
      }

      DeviceManager deviceList = ServerMain.getDeviceManager();
      RxDevice rx = deviceList.findReceiverByIp(ipAddr2);
      TransmitterDevice tx = deviceList.findTransmitterByIp(ipAddr2);
      RxDevice overrideRx = null;
      // The receiver lookup takes priority; the transmitter path is used only when no receiver has
      // this address.
      if (rx == null && tx != null) {
        rx = tx.getBiTReceiver();
      }
      if (rx != null && rx.isPowerOn()) {
        overrideRx = rx;
      }
      
      if (overrideRx != null) {
        // Sending runs on a dispatched task instead of the packet-handling thread, and the handler
        // itself is passed, so operation is read only when the task runs.
        ServerMain.dispatchTask(new RemoteOperationSender(this, overrideRx));
      }
    }
    return null;
  }

}
