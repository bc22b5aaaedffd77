/*
 * Handles incoming command 0x248, whose edidMode byte and EDID buffers are filled from the format
 * before createResponse runs. When the sender is a receiver device, the high bit of edidMode picks
 * which pair of buffers is stored through updateEdid. No reply is ever sent.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class EdidReportCommand extends PacketHandler2 {

  public static final String FMT_RX_EDID_REPORT =
      "D1<edidMode>D256<edid1>D256<edid2>D256<edid3>D256<edid4>";

  public EdidReportCommand() {
    super(FMT_RX_EDID_REPORT);
    setValidationRequired(false);
  }
  
  public static final int INCOMMAND_ID = 0x248;

  public byte edidMode;
  public byte edid1[];
  public byte edid2[];
  public byte edid3[];
  public byte edid4[];

  @Override
  public Packet createResponse(PacketContext context) {
    ConnectedDevice device = context.getConnectedDevice();
    if (device != null && device instanceof RxDevice) {
      RxDevice rxDevice = (RxDevice) device;
      // With bit 7 clear, e.g. edidMode 0x01, edid1 and edid2 are stored under mode 0. With bit 7
      // set, e.g. 0x81, edid1 and edid3 are stored under mode 0x80.
      if ((edidMode & 0x80) == 0) {
        rxDevice.updateEdid((byte) 0, edid1, edid2);
      } else {
        rxDevice.updateEdid((byte) 0x80, edid1, edid3);
      }
    }
    return null;
  }
}
