/*
 * Records a device's access mode, mode byte, name and location at one moment. It can also hold a
 * wall layout and primary and secondary session states. A plain snapshot stays in STATE_PENDING and
 * one holding a layout is in STATE_ACTIVE; RxDevice replays each by that state. isExpired
 * lets holders drop a snapshot once it is more than 600 milliseconds old.
 */
package com.obterel.KX.manager.devices;

import geometry.SessionState;
import app.layout.WallParams;

public class ConnectionSnapshot {
	public static final int STATE_PENDING = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_CLOSED = 3;
	private static final long EXPIRY_MILLIS = 600L;

	public String deviceId;
	public DeviceTarget device;
	public AccessMode accessMode;
	public byte mode;
	public String deviceName;
	public int locationId;
	public WallParams connectionInfo;
	public int state = STATE_PENDING;
	public SessionState primaryStatus;
	public SessionState secondaryStatus;
	public long createdAt;

	public ConnectionSnapshot(DeviceProperties props, DeviceTarget snapshot) {
		// deviceId is filled from the description property, not the name.
		deviceId = props.getDescription();
		device = snapshot;
		accessMode = props.getAccessMode();
		mode = props.getModeValue();
		deviceName = props.getName();
		locationId = props.getLocationId();
		createdAt = System.currentTimeMillis();
	}

	public ConnectionSnapshot(DeviceProperties props, DeviceTarget snapshot, WallParams connection, SessionState primary, SessionState secondary) {
		deviceId = props.getDescription();
		device = snapshot;
		accessMode = props.getAccessMode();
		mode = props.getModeValue();
		deviceName = props.getName();
		locationId = props.getLocationId();
		connectionInfo = connection;
		primaryStatus = primary;
		secondaryStatus = secondary;
		state = STATE_ACTIVE;
		createdAt = System.currentTimeMillis();
	}

	public boolean isExpired() {
		// The comparison is strict: a snapshot created at 1000 ms is still live at 1600 and
		// expired at 1601.
		return (System.currentTimeMillis() - createdAt) > EXPIRY_MILLIS;
	}
}
