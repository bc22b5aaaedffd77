/*
 * A snapshot of one device's state for the API: its id, name, address, status word, whether it is
 * powered on and managed, and whether it is a receiver.
 */
package com.obterel.KX.manager.devices;

public class DeviceStatus {
	public final String id;
	public final String name;
	public final String ip;
	public final int status;
	public final boolean powerOn;
	public final boolean managed;
	public final boolean receiver;

	public DeviceStatus(DeviceBase2 dev) {
		id = dev.getId();
		name = dev.getName();
		ip = dev.getIpStr();
		status = dev.getStatus();
		powerOn = dev.isPowerOn();
		managed = dev.isManaged();
		receiver = dev.isReceiver();
	}
}
