/*
 * Location-id checks (whether member modes come from the targets' own streams): true for the connect actions of LocationTypes.
 */
package com.obterel.KX.manager.session;

public class SessionUtils {
	public static boolean isLocal(Integer locationId) {
		return LocationTypes.isConnect(locationId);
	}
}
