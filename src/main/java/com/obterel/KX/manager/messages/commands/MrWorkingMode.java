/*
 * Records a receiver's reported working layout on the RxDevice: mode, main monitor, monitor count,
 * main target id, current workspace and workspace list. It then raises message-bus alert 328 for
 * that device. Diagnostic printing runs first inside a try that swallows any exception, so a
 * printing failure does not stop the updates. The reply is SUCCESS built from the raw packet, even
 * when the device is not an RxDevice.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.WorkSpace;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;
import encoding.StringUtils2;

public class MrWorkingMode extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x033A;
	
	public String sessionId;

	public byte workingMode;
	public byte mainMonitorID;
	public byte totalMonitorNum;
	public byte mainTargetID[]; //8
	public byte curWorkSpace; //X6D1
	public WorkSpace[] workspace; //A0<workSpace>[D1<workspaceId>X7S64<workspaceName>D1<favoriteFlag>X15]

	/**
	 * The names in angle brackets match the public fields. Each workspace entry fills workspaceId,
	 * workspaceName and favoriteFlag.
	 */
	public static final String FMT_DEVICE_MREORKINGMODE = "S32<sessionId>D1<workingMode>D1<mainMonitorID>D1<totalMonitorNum>D8<mainTargetID>X6D1<curWorkSpace>A0<workspace>[D1<workspaceId>X7S64<workspaceName>D1<favoriteFlag>X15]";
	
	public MrWorkingMode() {
		super(FMT_DEVICE_MREORKINGMODE);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		ConnectedDevice con = context.getConnectedDevice();
		if (con != null && con instanceof RxDevice) {
			RxDevice off = (RxDevice) con;
			try {
				System.err.println(" 0x33A Device IP:" + off.getIpStr() + " model:" + off.getDeviceModel().getModelName()
				+ " mode:" + workingMode
				+ " mainMonitorIndex:" + mainMonitorID
				+ " totalMonitorNumber:" + totalMonitorNum
				+ " mainTargetID:" + StringUtils2.toHexString(mainTargetID)
				+ " curWorkSpace:" + curWorkSpace
				);
				if (workspace != null) {
					System.err.println("                  workspace number:" + workspace.length);
					for (int i = 0; i < workspace.length; ++i) {
						String name = workspace[i].getWorkspaceName();
						System.err.println("             id:" + workspace[i].getWorkspaceId() + " name:" + name);
					}
				}

			} catch (Exception e) {}

			off.setmrWorkingMode(workingMode);
			// An out-of-range main monitor index falls back to 0. With totalMonitorNum 2, index 1
			// is kept and index 2 becomes 0.
			off.setmrMainMonitorIndex(mainMonitorID >= totalMonitorNum ? 0 : (int) mainMonitorID);
			off.setmrTotalMonitorNum(totalMonitorNum);
			String targerID = "";
			if (mainTargetID != null) {
				// A missing id, or an 8-byte id that is all zeros or all ones, is stored as an
				// empty string.
				targerID = StringUtils2.toHexString(mainTargetID);
				if (targerID.equals("0000000000000000") || targerID.equals("FFFFFFFFFFFFFFFF"))
					targerID = "";
			}
			off.setmrMainTargetID(targerID);
			off.setmrCurWorkSpace(curWorkSpace);
			off.setmrWorkSpaceList(workspace);
			// The alert fires after every field is set, so listeners see the complete update.
			ServerMain.getMessageBus().alertDevice(328, off);
		}

		return new Packet(context.getRawPacket(), ResultCode.SUCCESS.getValue());
	}

}
