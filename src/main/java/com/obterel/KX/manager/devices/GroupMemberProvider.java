/*
 * Anything that can list the device ids of its members (receiver groups, video walls, the fixed
 * id lists of multi-view operations).
 */
package com.obterel.KX.manager.devices;

public interface GroupMemberProvider {
	String[] getMemberIds();
}
