/*
 * A version announcement (0x120) from another manager: its handshake data plus the id and IPv4
 * address of its group's primary server and the group id. resolveHostAndId turns the raw primary
 * address and id into text (mHost is "" when no address came).
 */
package com.obterel.KX.manager.devices;

import support.HexUtil;

public class DeviceAddressInfo extends DeviceConfig {
	public byte[] primaryId;
	public byte[] primaryIpAddr;
	public String groupId = "";

	public String mHost = "";
	public String mPrimaryId = "";

	public void resolveHostAndId() {
		if (groupId == null)
			groupId = "";
		if (primaryIpAddr != null && primaryIpAddr.length == 4)
			mHost = (primaryIpAddr[0] & 0xFF) + "." + (primaryIpAddr[1] & 0xFF) + "." + (primaryIpAddr[2] & 0xFF) + "."
					+ (primaryIpAddr[3] & 0xFF);
		if (primaryId != null)
			mPrimaryId = HexUtil.toHex(primaryId);
	}
}
