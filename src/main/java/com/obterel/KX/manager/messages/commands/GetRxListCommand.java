/*
 * Replies with the receivers a session may see, each as id, name, enabled streams, IP address and
 * alternative description. SDK connections get every visible client. A device's own connection
 * gets the clients for that receiver, filtered further by filterRxPushReceivers.
 */
package com.obterel.KX.manager.messages.commands;

import app.devicedb.ServiceException;
import app.net.AbstractAppConnection;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import protocol.PacketHandler;
import packet.TargetCommandBase;

public class GetRxListCommand extends TargetCommandBase {
	public static final int INCOMMAND_ID = 0x310;
	public static final String FMT_GET_RX_LIST = "S32<sessionId>";
	public static final String FMT_GET_RX_LIST_RESP = "R2<rc>A0[D8<idBytes>S32<name>X1D1<enabledStreams>X2D4<ipAddrBytes>S64<altDesc>]";

	public GetRxListCommand() {
		super(FMT_GET_RX_LIST, FMT_GET_RX_LIST_RESP);
	}

	@Override
	public Packet handle(PacketContext context) {
		DeviceBase2 dev = (DeviceBase2) context.getConnectedDevice();
		DeviceManager mgr = ServerMain.getDeviceManager();
		AbstractAppConnection src = (AbstractAppConnection) context.getConnection();
		boolean fromSdk = src.isFromSdk();
		try {
			RxDevice[] soclist;
			if (fromSdk)
				soclist = mgr.findVisibleClients(this.sessionId, true, false);
			else {
				// Here the connected device must be an RxDevice, since it is cast without a check.
				RxDevice socInRoom = (RxDevice) dev;
				soclist = mgr.findConnectingPeers(this.sessionId, socInRoom);
				soclist = ServerMain.getDeviceManager().filterRxPushReceivers(socInRoom, soclist, "0x310");
			}
			// A null list gives DEVICE_NOT_FOUND; an empty, non-null list is still sent as a
			// success.
			if (soclist == null)
				return new Packet(context.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
			PacketHandler handler = new PacketHandler(this, getConnection());
			getOutputMatcher().sendResponse(handler, context.getResponseCmd(), new Object[] { ResultCode.SUCCESS.getValue(), soclist });
		} catch (ServiceException e) {
			e.printStackTrace();
			return new Packet(context.getRawPacket(), e.getResultCode().getValue());
		}
		return null;
	}

	public String sessionId;
}
