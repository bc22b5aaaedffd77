/*
 * Links a receiver id and device to the connection mode reported for it. The raw short mode is
 * wrapped in a ConnStatus at construction, and getConnectedStreams converts that status into
 * streams through ConnStatus.modeToStreams.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.ConnStatus;
import com.obterel.KX.manager.devices.Streams;
import com.obterel.KX.manager.devices.RxDevice;

public class ConnectedSource {
	private String _rxId;
	private RxDevice _rx;
	private ConnStatus _mode;

	public ConnectedSource(String rxId, RxDevice rx, short mode) {
		_rxId = rxId;
		_rx = rx;
		_mode = new ConnStatus(mode);
	}

	public String getRxId() {
		return _rxId;
	}

	public void setRxId(String rxId) {
		this._rxId = rxId;
	}

	public RxDevice getRx() {
		return _rx;
	}

	public void setRx(RxDevice rx) {
		this._rx = rx;
	}

	public ConnStatus getMode() {
		return _mode;
	}

	/**
	 * merge in ConnectedSourcesByTX compares modes with equals, so the object set here affects
	 * change detection.
	 */
	public void setMode(ConnStatus mode) {
		this._mode = mode;
	}

	public Streams getConnectedStreams() {
		return ConnStatus.modeToStreams(_mode);
	}

}
