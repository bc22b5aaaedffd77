/*
 * Preset permissions of users and user groups; the cells are ActionLevel.
 */
package com.obterel.KX.manager.security;

public class SettingsFilter extends PermissionSpec {
	public SettingsFilter() {
	}

	public SettingsFilter(PermissionSpec other) {
		super(other);
	}
}
