/*
 * Thread that passes its flag and three strings to DeviceManager.sendBroadcast, so the broadcast
 * runs off the caller's thread.
 */
package com.obterel.KX.manager.devices;

final class DeviceActionThread extends Thread {
	final boolean flag;
	final String param1;
	final String param2;
	final String param3;
	
	DeviceActionThread(String name, boolean flag, String p1, String p2, String p3) {
		super(name);
		this.flag = flag;
		this.param1 = p1;
		this.param2 = p2;
		this.param3 = p3;
	}
	
	@Override
	public void run() {
		DeviceManager.sendBroadcast(this.flag, this.param1, this.param2, this.param3);
	}
}
