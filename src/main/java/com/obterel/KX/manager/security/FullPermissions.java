/*
 * The permissions on one object (a target, receiver or VMCN entry) as the web client edits them:
 * the object id, its own permission byte (-1 leaves it unchanged), and the user and user-group
 * levels.
 */
package com.obterel.KX.manager.security;

import app.vm.DeviceConfig;

import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;

public class FullPermissions extends PermissionSpec {
	private String id;
	private byte perm = -1;

	public FullPermissions() {
	}

	public FullPermissions(String id, byte perm, PermissionSpec levels) {
		super(levels);
		this.id = id;
		this.perm = perm;
	}

	public FullPermissions(DeviceTarget target, PermissionSpec levels) {
		this(target.getId(), target.getPerm(), levels);
	}

	public FullPermissions(RxDevice rx, PermissionSpec levels) {
		this(rx.getId(), rx.getPerm(), levels);
	}

	public FullPermissions(DeviceConfig vm, PermissionSpec levels) {
		this(vm.getId(), vm.getPerm(), levels);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public byte getPerm() {
		return perm;
	}

	public void setPerm(byte perm) {
		this.perm = perm;
	}
}
