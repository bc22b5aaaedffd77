/*
 * Holder of a source device ID and a permission set; the package-private constructor leaves both
 * null.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.PermissionSet;

/**
 * Permissions of one device to be copied to another, by ID
 */
public class CopyPermission{
	
    public String copyFrom;
    public PermissionSet perm;

    CopyPermission(){}
}
