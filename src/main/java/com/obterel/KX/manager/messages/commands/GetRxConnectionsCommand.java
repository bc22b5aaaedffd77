/*
 * Replies with the session's connections, keeping only those whose receiver id appears in the
 * request's device list, unless that list selects all devices. Matching connections are sent as an
 * array in FMT_GET_RX_CONNECTIONS_RESP; an empty result becomes DEVICE_NOT_FOUND.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.Connection2;
import protocol.PacketHandler;
import packet.TargetCommandBase;

/**
 * <pre>
 * S32	sessionId
 * A0[D8]	devIds
 * 
 * R2	rc
 * A0	connections
 * [
 *   D12	idBytes
 *   D8	rxIdBytes
 *   D8	targetIdBytes
 *   D1	streams
 *   D1	mode
 *   D8	startTimeBytes
 *   S32	rxName
 *   S32	targetName
 *   S32	username
 * ]
 * </pre>
 */
public class GetRxConnectionsCommand extends TargetCommandBase {
	public static final int INCOMMAND_ID = 0x318;
	public static final String FMT_GET_RX_CONNECTIONS = "A0<devIds>[D8]S32<sessionId>";
	public static final String FMT_GET_RX_CONNECTIONS_RESP = "R2<rc>A0[D12<idBytes>D8<rxIdBytes>D8<targetIdBytes>D1<streams>D1<mode>D8<startTimeBytes>S32<rxName>S32<targetName>S32<username>]";

	public GetRxConnectionsCommand() {
		super(FMT_GET_RX_CONNECTIONS, FMT_GET_RX_CONNECTIONS_RESP);
	}

	@Override
	public Packet handle(PacketContext context) {
		DeviceManager mgr = ServerMain.getDeviceManager();
		List<String> rxids = new ArrayList<String>();
		// parseAddressList fills rxids from the 8-byte ids and returns a code that is checked just
		// below.
		int ret = DeviceManager.parseDeviceIds(this.devIds, rxids);
		Connection2[] connections = this.getSIF().getConnections(this.sessionId);
		Connection2[] resultArray = null;
		// these two values select all devices, so no filtering is done
		if (ret == Integer.MAX_VALUE || ret == 2147483646) {
			resultArray = connections;
		} else {
			int j = 0;
			resultArray = new Connection2[connections.length];
			// Each connection is kept at most once, even when its receiver id is listed twice,
			// because of the break; the order follows connections.
			for (Connection2 conn : connections) {
				String deviceId = conn.getRxId();
				for (String rxid : rxids) {
					if (deviceId.equals(rxid)) {
						resultArray[j++] = conn;
						break;
					}
				}
			}
			// The array is sized for the worst case and then trimmed, so 5 connections with 2
			// matches give an array of length 2.
			if (j < connections.length) {
				resultArray = Arrays.copyOf(resultArray, j);
			}
		}
		if (resultArray == null || resultArray.length == 0) {
			return Packet.createResponse(context.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
		} else {
			// The reply is written here and null is returned, so the caller sends nothing more.
			getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()), context.getResponseCmd(),
					new Object[] { ResultCode.SUCCESS.getValue(), resultArray });
		}
		return null;
	}

	public String sessionId;
	public byte[][] devIds;

}
