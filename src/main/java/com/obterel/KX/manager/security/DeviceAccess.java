/*
 * Access of a user or group to a receiver device: 0 denies it, any other level allows it.
 */
package com.obterel.KX.manager.security;

public class DeviceAccess extends RowColumn {
	public static final DeviceAccess FULL = new DeviceAccess((byte) 1);

	public DeviceAccess(byte value) {
		super(value);
	}

	@Override
	protected RowColumn withValue(byte value) {
		return new DeviceAccess(value);
	}

	public boolean isAllowed() {
		return value != 0;
	}
}
