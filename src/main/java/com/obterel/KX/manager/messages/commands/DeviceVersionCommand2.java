/*
 * Builds version packets from a DeviceConfig with FMT_VERSION, using command id 0x104 by default
 * or the id given to the constructor. The whole config object is passed as the single value,
 * rather than one value per field.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceConfig;

import app.net.Packet;
import protocol.AbstractCommand;
import protocol.PacketBuilder;

public class DeviceVersionCommand2 {
  public static final String FMT_VERSION = "I2<devType>I4<hwVersion>I4<fwVersion>D8<devId>S32<devName>D4<ipAddr>I2<port>";
  PacketBuilder template = AbstractCommand.createMatcher(FMT_VERSION);
  private int commandId = -1;

  public DeviceVersionCommand2() {
    commandId = 0x104;
  }

  public DeviceVersionCommand2(int id) {
    commandId = id;
  }

  public Packet build(DeviceConfig config) {
    return template.createPacket(commandId, new Object[] {config});
  }
}
