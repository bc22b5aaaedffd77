/*
 * Connects a target to a receiver that shows it as part of a video wall layout: the TV wall
 * connect request (0x258) of ConnectTargetCmd.
 */
package com.obterel.KX.manager.messages.commands;

import app.layout.WallParams;
import app.net.ConnectionHandler;

import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

import geometry.SessionState;

public class ConnectLayoutCommand extends ConnectTargetCmd {

	public ConnectLayoutCommand(ConnectionHandler peer) {
		super(peer);
	}

	public ResultCode connectWithLayout(DeviceProperties props, DeviceTarget target, WallParams wall, SessionState v1,
			SessionState v2) {
		return sendConnectTarget(props, target, wall, v1, v2);
	}
}
