/*
 * Plain holder pairing a tgroup record with its permission record.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.PermissionRecord;

public class TGroupEntry {
	public DeviceRecord tgroup;
	public PermissionRecord perm;

	TGroupEntry() {}
}
