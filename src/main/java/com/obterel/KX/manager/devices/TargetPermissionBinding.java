/*
 * Holds a target, its permission record and target group IDs. The public constructor stores the
 * given references as passed and never sets boundTXProperties, so it stays null; the
 * package-private constructor leaves every field null.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.PermissionRecord;

/**
 * Binding of a target to its permission and target group IDs
 */
public class TargetPermissionBinding{
	
    public DeviceInfo target;
    public PermissionRecord perm;
    public String[] tgroupIds;
    public String boundTXProperties;
    
    public TargetPermissionBinding(DeviceInfo target, PermissionRecord perm, String[] tgroupIds){
    	this.target = target;
    	this.perm = perm;
    	this.tgroupIds = tgroupIds;
    }

    TargetPermissionBinding(){}
}
