/*
 * Tracks the receivers connected to one transmitter, together with a status combined from all of
 * their modes. Each assignment through setConnectedSources stamps the report time and folds the
 * combined status again. merge compares a new report with the stored one and replaces the array
 * only when they differ. The Timer slot is only stored and returned here.
 */
package com.obterel.KX.manager.session;

import com.obterel.KX.manager.devices.ConnStatus;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;

import java.util.Timer;

public class ConnectedSourcesByTX {
	private TransmitterDevice _tx;
	private ConnectedSource[] _connectedSources;
	/**
	 * The same instance is reset and refilled by combineModes, so callers holding it see later
	 * updates.
	 */
	private ConnStatus _combinedConnStatus = new ConnStatus();
	private long _reportTime;
	private Timer _deferredTimer = null;

	public ConnectedSourcesByTX(TransmitterDevice tx, ConnectedSource[] connectedRXs) {
		this._tx = tx;
		this.setConnectedSources(connectedRXs);
	}

	public TransmitterDevice getTx() {
		return _tx;
	}

	public ConnectedSource[] getConnectedSources() {
		return _connectedSources;
	}

	public void setConnectedSources(ConnectedSource[] _connectedRXs) {
		this._connectedSources = _connectedRXs;
		_reportTime = System.currentTimeMillis();
		combineModes();
	}

	public long getReportTime() {
		return _reportTime;
	}

	public void combineModes() {
		// The status is cleared first so that modes from a previous array do not remain; null
		// slots add nothing.
		_combinedConnStatus.setSameStatusToAllStreams((byte) 0);
		for (ConnectedSource rx : _connectedSources) {
			if (rx != null) _combinedConnStatus.combineConnStatus(rx.getMode());
		}
	}

	public ConnStatus getCombinedConnStatus() {
		return _combinedConnStatus;
	}

	public boolean merge(ConnectedSource[] otherRXs) {
		boolean isChanged = false;

		// Arrays of different length always count as changed.
		if (otherRXs.length == _connectedSources.length) {
			boolean[] used = new boolean[_connectedSources.length];
			for (int i = 0; i < used.length; i++) {
				// Null slots are marked as used in advance so they are not reported later as
				// dropped receivers.
				used[i] = _connectedSources[i] == null;
			}

			for (ConnectedSource rx : otherRXs) {
				if (rx == null) continue;
				int i;
				for (i = 0; i < _connectedSources.length; i++) {
					// Receivers are matched by reference identity of the RxDevice, not by equals.
					if (_connectedSources[i] != null && _connectedSources[i].getRx() == rx.getRx()) {
						used[i] = true;
						if (!_connectedSources[i].getMode().equals(rx.getMode())) {
							isChanged = true;
						}
						break;
					}
				}
				// no matching receiver found
				if (i == _connectedSources.length) isChanged = true;
				if (isChanged) break;
			}

			if (!isChanged) {
				// An old receiver with no match means it dropped out. For example, old [A,B] and
				// new [A,null] leave B unused, which counts as changed.
				for (int i = 0; i < used.length; i++) {
					if (!used[i]) {
						isChanged = true;
						break;
					}
				}
			}
		} else {
			isChanged = true;
		}

		if (isChanged) {
			// The array passed in is stored as given, and the report time is renewed.
			this.setConnectedSources(otherRXs);
		}

		return isChanged;
	}

	public Timer getTimer() {
		return _deferredTimer;
	}

	public void setTimer(Timer timer) {
		_deferredTimer = timer;
	}

	public RxDevice[] getConnectedRxs() {
		RxDevice[] currentRxs = new RxDevice[_connectedSources.length];
		for (int i = 0; i < currentRxs.length; i++) {
			// Slot positions are kept, and null slots stay null.
			currentRxs[i] = _connectedSources[i] != null ? _connectedSources[i].getRx() : null;
		}
		return currentRxs;
	}

}
