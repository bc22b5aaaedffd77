/*
 * Plain holder pairing a receiver with its permission set.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.PermissionSet;

public class RxEntry
{
	public RxDevice rx;
	public PermissionSet perm;
}
