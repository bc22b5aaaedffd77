/*
 * For each requested receiver, or for all of them when the id list selects every device, looks up
 * the session logged in on it. The reply holds one RxLoginUser entry per session found. Receivers
 * without a session id, or whose session can't be found, are left out; if none remain, the reply
 * is DEVICE_NOT_FOUND.
 */
package com.obterel.KX.manager.messages.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ManagedSession;
import protocol.PacketHandler;
import packet.TargetCommandBase;

/**
 * Lists the users logged in on the given receivers.
 * 
 * <pre>
 * TILE STRUCT
 * [
 *  rxId:D8
 *  rxName:S32
 *  userId:D8
 *  username:S32
 *  role:D1
 *  reserved:X1
 *  loginTime:D8
 * ]
 * </pre>
 * @see RxLoginUser 
 * 
 */
public class GetRxLoginUsersCommand extends TargetCommandBase {
	public static final int INCOMMAND_ID = 0x314;
	public static final String FMT_GET_RX_LOGINUSERS = "A0<devIds>[D8]S32<sessionId>";
	public static final String FMT_GET_RX_LOGINUSERS_RESP = "R2<rc>A0[D8<rxIdBytes>S32<rxName>D8<userIdBytes>S32<username>D1<userRole>X1D8<loginTimeBytes>]";

	public GetRxLoginUsersCommand() {
		super(FMT_GET_RX_LOGINUSERS, FMT_GET_RX_LOGINUSERS_RESP);
	}

	@Override
	public Packet handle(PacketContext context) {
		List<String> rxids = new ArrayList<String>();
		int ret = DeviceManager.parseDeviceIds(this.devIds, rxids);
		DeviceManager mgr = ServerMain.getDeviceManager();
		DeviceBase2[] devs = null;
		// these two values select all devices instead of the listed ids
		if (ret == Integer.MAX_VALUE || ret == 2147483646) {
			// The all-devices case uses selectDevices with a fixed selector instead of the parsed
			// ids.
			devs = mgr.selectDevices(2147483605);
		} else {
			devs = mgr.getDevicesByIds(rxids.toArray(new String[0]));
		}
		RxLoginUser[] resultArray = null;
		if (devs != null) {
			resultArray = new RxLoginUser[devs.length];
			int j = 0;
			// Every device is cast to RxDevice when its entry is built, so the list is expected to
			// hold receivers only.
			for (DeviceBase2 pc : devs) {
				String u = pc.getSessionId();
				if (u != null) {
					ManagedSession sessionInRoom = this.getSIF().findSession(u, null);
					if (sessionInRoom != null) {
						RxLoginUser rup = new RxLoginUser(sessionInRoom, (RxDevice) pc);
						resultArray[j++] = rup;
					}
				}
			}
			// The array starts with one slot per device and is trimmed to the filled count: 4
			// devices with 1 logged-in user give length 1.
			if (j < devs.length) {
				resultArray = Arrays.copyOf(resultArray, j);
			}
		} else {
			// A null device array becomes an empty one, which then leads to DEVICE_NOT_FOUND.
			resultArray = new RxLoginUser[0];
		}
		if (resultArray == null || resultArray.length == 0) {
			return Packet.createResponse(context.getRawPacket(), ResultCode.DEVICE_NOT_FOUND.getValue());
		} else {
			getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()), context.getResponseCmd(),
					new Object[] { ResultCode.SUCCESS.getValue(), resultArray });
		}
		return null;
	}

	public String sessionId;
	public byte[][] devIds;

}
