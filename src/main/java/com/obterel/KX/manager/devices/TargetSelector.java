/*
 * Bundles a target, its tgroup ids and a permission record with a bitmask saying whether tgroup
 * and permission data are present. The static helpers return a flags value with one bit set or
 * cleared; for example, withPermFlag(0x01, true) gives 0x03.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.PermissionRecord;

public class TargetSelector {
	/** {@value} */
	public static final int TGROUP = 0x01; // 00000001

	/** {@value} */
	public static final int PERM = 0x02; // 00000010

	/** {@value} */
	public static final int ALL = 0xFF; // 11111111

	public String[] tgroupIds;

	public DeviceTarget target;
	
	public PermissionRecord perm;

	private int flags;

	public TargetSelector(int flags) {
		this.flags = flags;
	}

	public static int withTGroupFlag(int flags, boolean on) {
		int ret;
		if (on) {
			ret = flags | TGROUP;
		} else {
			ret = flags & ~TGROUP;
		}
		return ret;
	}

	public static int withPermFlag(int flags, boolean on) {
		int ret;
		if (on) {
			ret = flags | PERM;
		} else {
			ret = flags & ~PERM;
		}
		return ret;
	}

	public boolean hasTGroup() {
		return (flags & TGROUP) != 0;
	}

	public boolean hasPerm() {
		return (flags & PERM) != 0;
	}
	
	/**
	 * Null unless the target is a BoundReceiver.
	 */
	public TransmitterDevice getBoundTX() {
		if (target instanceof BoundReceiver) {
			return ((BoundReceiver)target).getBoundTX();
		} else {
			return null;
		}
	}
}
