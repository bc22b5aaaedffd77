/*
 * Target (or target-group, or VMCN) permissions of users and user groups; the cells are Perm.
 */
package com.obterel.KX.manager.security;

public class PermissionRecord extends PermissionSpec {
	public PermissionRecord() {
	}

	public PermissionRecord(PermissionSpec other) {
		super(other);
	}
}
