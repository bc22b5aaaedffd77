/*
 * Receiver permissions of users and user groups; the cells are DeviceAccess.
 */
package com.obterel.KX.manager.security;

public class PermissionSet extends PermissionSpec {
	public PermissionSet() {
	}

	public PermissionSet(PermissionSpec other) {
		super(other);
	}
}
