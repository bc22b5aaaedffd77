/*
 * Connect request for locations without sessions: the same request as ConnectTargetCommand with
 * no session id, so the receiver keeps no session for it.
 */
package com.obterel.KX.manager.messages.commands;

import app.net.ConnectionHandler;

import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;

import app.vm.DeviceConfig;

public class ConnectTargetSimpleCommand extends ConnectTargetCommand {

	public ConnectTargetSimpleCommand(ConnectionHandler peer) {
		super(peer);
	}

	@Override
	public ResultCode connectTarget(DeviceProperties props, DeviceTarget target) {
		return request(props, target, (byte) 0, (byte) 0, (byte) 0, "");
	}

	public ResultCode connectConfig(DeviceProperties props, DeviceConfig config) {
		return request(props, config, (byte) 0, (byte) 0, (byte) 0, "");
	}
}
