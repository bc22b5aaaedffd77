/*
 * Told by ConnectionRegistry when a device connection is added or removed.
 */
package com.obterel.KX.manager.devices;

import app.net.AcceptedConnection;

public interface DeviceEventListener {
	void onDeviceAdded(AcceptedConnection connection);

	void onDeviceRemoved(AcceptedConnection connection);
}
