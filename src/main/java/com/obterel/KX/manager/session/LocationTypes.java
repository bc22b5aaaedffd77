/*
 * Action codes carried as the location id of a DeviceProperties request: 1 connect exclusively,
 * 2 ask the receiver for a login, 3 disconnect (back to the OSD), 4 log out, 5 connect shared.
 * Only the connect actions name a target, are checked against the user's permissions and open a
 * session on the receiver.
 */
package com.obterel.KX.manager.session;

public class LocationTypes {
	public static final int CONNECT_EXCLUSIVE = 1;
	public static final int LOGIN_REQUIRED = 2;
	public static final int DISCONNECT = 3;
	public static final int LOGOUT = 4;
	public static final int CONNECT_SHARED = 5;

	public static boolean isConnect(Integer locationId) {
		return locationId != null && (locationId == CONNECT_EXCLUSIVE || locationId == CONNECT_SHARED);
	}

	public static boolean requiresTarget(Integer locationId) {
		return isConnect(locationId);
	}
}
