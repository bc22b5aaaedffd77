/*
 * Location-id checks (whether the receiver opens a session for the action): true for the connect actions of LocationTypes.
 */
package com.obterel.KX.manager.session;

public class SessionRules {
	public static boolean isSessionAllowed(Integer locationId) {
		return LocationTypes.isConnect(locationId);
	}
}
