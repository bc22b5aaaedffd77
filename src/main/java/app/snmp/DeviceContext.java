/*
 * The device facts that the per-device objects of the device tables report: model, name, status,
 * the number of enabled stream channels (video, audio, USB, serial), the number of video ports
 * and the number of users logged in on the device.
 */
package app.snmp;

import com.obterel.KX.manager.devices.DeviceBase2;

public class DeviceContext {
	final DeviceBase2 device;

	public DeviceContext(DeviceBase2 device) {
		this.device = device;
	}

	public String getModelName() {
		String model = device.getDevKtype();
		return model == null ? "" : model;
	}

	public String getDeviceName() {
		String name = device.getName();
		return name == null ? "" : name;
	}

	public int getStatus() {
		return device.getStatus();
	}

	public int getChannelCount() {
		int n = 0;
		if (device.isVideoEnFlag())
			n++;
		if (device.isAudioEnFlag())
			n++;
		if (device.isUSBEnFlag())
			n++;
		if (device.isRSEnFlag())
			n++;
		return n;
	}

	public int getPortCount() {
		return device.isDualVideo() ? 2 : 1;
	}

	public int getUserCount() {
		return device.getSessionId() == null || device.getSessionId().isEmpty() ? 0 : 1;
	}
}
