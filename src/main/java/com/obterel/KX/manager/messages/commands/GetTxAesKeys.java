/*
 * Answers command 0x31C by fetching the requesting device's available targets for the session,
 * keeping only those that hold an AES key, and sending them with their keys. It then starts the
 * device's receiver task. Lookup errors and a null list produce error replies before any task is
 * started.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import protocol.PacketHandler;
import protocol.PacketHandler2;

import java.util.Arrays;

/**
 * Get all available AES keys and only TX keys are reported
 * 
 */
public class GetTxAesKeys extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x31c;
	public static final String INCOMMAND_IDStr = "0x31C";
	public String sessionId;

	public static final String FMT_GET_TX_AESKEYS = "S32<sessionId>";

	public static final String FMT_GET_TX_AESKEYS_RESP = "R2<rc>A0[D8<idBytes>D32<aesKey>]";

	public GetTxAesKeys() {
		super(FMT_GET_TX_AESKEYS, FMT_GET_TX_AESKEYS_RESP);
	}

	@Override
	public Packet createResponse(PacketContext ctx) {
		ConnectedDevice dev = ctx.getConnectedDevice();
		DeviceBase2 fromDev = (DeviceBase2)dev;
		if(fromDev ==null)
		{
	        (new Exception("CmdGetTxKeys(0x31c): dev==null")).printStackTrace();
	        return null;
		}
		DeviceTarget[] targetList = null;
		try {
			targetList = getSIF().getAvailableTargets(fromDev.getId(),
					this.sessionId, "0x31C");
		} catch (ManagerException e1) {
			return createResponse(ctx, e1.getResultCode());
		}
		if (targetList == null) {
			return new Packet(ctx.getRawPacket(),
					ResultCode.TARGET_DOES_NOT_EXIST.getValue());
		}
		
		DeviceTarget[] reportList;
		
		// add those With AES Keys.
		reportList = new DeviceTarget[targetList.length];
		int j=0;

		// An empty target list skips the loop and sends an empty report with SUCCESS.
		if (targetList.length > 0) {
			for (int i = 0; i < targetList.length; i++) {
				// Null entries and targets without a key are dropped; for example, five targets
				// with two keyless leave three reported.
				if(targetList[i] !=null && targetList[i].getAesKey() !=null)
					reportList[j++] = targetList[i];
			}
			
			if( j < reportList.length) {
				reportList = Arrays.copyOf(reportList, j);
			}
			
		} // end of if (targetList.length > 0)

		getOutputMatcher().sendResponse(new PacketHandler(this, getConnection()),
				ctx.getResponseCmd(), ResultCode.SUCCESS.getValue(), reportList);
		
		// start the receiver task
		ServerMain.getDeviceManager().startReceiverTask(fromDev, "0x31C");

		return null;
	}

}
