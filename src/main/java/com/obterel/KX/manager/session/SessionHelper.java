/*
 * Location-id checks (whether the action needs a target): true for the connect actions of LocationTypes.
 */
package com.obterel.KX.manager.session;

public class SessionHelper {
	public static boolean isTargetRequired(Integer locationId) {
		return LocationTypes.isConnect(locationId);
	}
}
