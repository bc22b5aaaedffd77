package com.obterel.KX.manager.security;

/**
 * A permission value as stored in a permission row: the low byte of its permission column.
 */
public interface PermissionValue {
	byte getValue();
}
