/*
 * What a device announces in its handshake (0x200, FMT_VERSION_ST200): type code, hardware and
 * firmware versions, 8-byte id, name, IPv4 address and ST200 flag. The packet parser fills the
 * public fields by name.
 */
package com.obterel.KX.manager.devices;

import protocol.ProtocolRecord;

public class DeviceConfig implements ProtocolRecord {
	public short devType;
	public int hwVersion;
	public int fwVersion;
	public byte[] devId;
	public String devName;
	public byte[] ipAddr;
	public int st200;
}
