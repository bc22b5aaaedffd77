package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import app.net.ConnectionHandler;
import protocol.DeviceHandler;
import protocol.PacketHandler;

public class PresetListChangedCommand extends DeviceHandler {

	private static final String PRESET_LIST_FORMAT = 
										"R2<rc>" +
										"A0[D8<tvwallIdBytes>" +
										"S32<name>" +
										"S64<Description>]";

	public PresetListChangedCommand(ConnectionHandler peer) {
		super(null, null, PRESET_LIST_FORMAT);
		this.setPeer(peer);
	}

	public ResultCode sendPresetList(String mrsId) {
		Device[] presetInfoList = null;
		try {
			DeviceBase dev = (DeviceBase) getPeer().getAppConnection().getConnectedDevice();
			if(dev == null) {
				new Exception("CmdPresetListChangedMr: dev==null").printStackTrace();
			} else {
				presetInfoList = ServerMain.getWorkingModeState().listPresets(mrsId, 1);
			}
		} catch(ManagerException ex) {
			presetInfoList = null;
		}

		if(presetInfoList == null) {
			presetInfoList = new Device[0];
		}

		getOutputMatcher().sendPacket(
				new PacketHandler(this, getPeer().getAppConnection()),
				370,
				new Object[] {0, presetInfoList});
		
		return ResultCode.SUCCESS;
	}
}
