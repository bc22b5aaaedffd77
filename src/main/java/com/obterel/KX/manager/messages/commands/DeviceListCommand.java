/*
 * Answers a peer with the receiver devices visible to a given user, sent as command 0x174. The
 * device manager is queried, and a lookup failure is reduced to an empty list. The result code and
 * the receiver array are then written through the output format, which repeats one record per
 * receiver.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import app.net.ConnectionHandler;
import app.devicedb.ServiceException;
import protocol.DeviceHandler;
import protocol.PacketHandler;

public class DeviceListCommand extends DeviceHandler {

  private static final String format = "R2<rc>A0[D8<idBytes>S32<name>X1D1<enabledStreams>X2D4<ipAddrBytes>S64<altDesc>]";

  public DeviceListCommand(ConnectionHandler peer) {
    super(null, null, format);
    setPeer(peer);
  }

  public ResultCode sendDeviceList(String user) {
    RxDevice[] clients = null;
    DeviceManager deviceManager = ServerMain.getDeviceManager();

    try {
      clients = deviceManager.findVisibleClients(user, true, false);

    } catch (ServiceException e) {
      e.printStackTrace();
    }

    // Both a ServiceException and a null result end here, so the peer still gets a reply, with
    // zero records when nothing is found.
    if (clients == null) {
      clients = new RxDevice[0];
    }

    getOutputMatcher().sendResponse(new PacketHandler(this, getPeer().getAppConnection()),
        0x174, new Object[] {0, clients});
    return ResultCode.SUCCESS;
  }
}
