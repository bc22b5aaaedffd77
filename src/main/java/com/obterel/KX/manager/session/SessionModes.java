/*
 * Location-id checks (whether the user's access must be checked, whether a video wall may be
 * routed directly): true for the connect actions of LocationTypes.
 */
package com.obterel.KX.manager.session;

public class SessionModes {
	public static boolean requiresAuth(Integer locationId) {
		return LocationTypes.isConnect(locationId);
	}
	public static boolean isDirect(Integer locationId) {
		return LocationTypes.isConnect(locationId);
	}
}
