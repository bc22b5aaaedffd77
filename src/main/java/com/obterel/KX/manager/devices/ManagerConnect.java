/*
 * Pairs an accepted network connection with the device object bound to it; toString expects both
 * to be set, because it reads from each.
 */
package com.obterel.KX.manager.devices;

import app.net.AcceptedConnection;

public class ManagerConnect {

	private AcceptedConnection _connection;

	private DeviceBase2 _device;

	public AcceptedConnection getConnection() {
		return _connection;
	}

	public void setConnection(AcceptedConnection connection) {
		this._connection = connection;
	}

	public DeviceBase2 getDevice() {
		return _device;
	}

	public void setDevice(DeviceBase2 device) {
		this._device = device;
	}

	@Override
	public String toString() {
		return "ManagerConnect [_endp=" + _connection.getEndPoint() + ", _connection=" + _connection + ", _device="
				+ _device.getName() + "]";
	}

}
