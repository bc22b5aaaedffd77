/*
 * Permission reads and writes for users and user groups on targets, target groups, receivers,
 * presets and VMCN entries. PermissionManager is the implementation that ServerMain hands out.
 */
package com.obterel.KX.manager.security;

import app.devicedb.ServiceException;

public interface Authenticator2 {
	void initialize();
	void setUserPerm(String arg1, String arg2, Perm arg3);
	Perm getUserPerm(String paramString1, String paramString2);
	void setGroupPerm(String paramString1, String paramString2, Perm paramPerm);
	Perm getGroupPerm(String paramString1, String paramString2);
	void setUserEntryPerm(String paramString1, String paramString2, Perm paramPerm);
	Perm getUserEntryPerm(String paramString1, String paramString2);
	void setGroupEntryPerm(String paramString1, String paramString2, Perm paramPerm);
	Perm getGroupEntryPerm(String paramString1, String paramString2);
	Perm getEffectivePerm(String paramString1, String paramString2);
	PermissionData getEffectiveData(String paramString);
	PermissionData getMergedPermData(String paramString);
	TargetPermData getTargetPerm(String paramString);
	PresetPermData getPresetPerm(String paramString);
	VmcnPermData getVmcnPerm(String arg1);
	void removeUserPerms(String arg1);
	void removeGroupPerms(String arg1);
	void reloadUserCache(String paramString);
	void reloadGroupCache(String paramString);
	void setUserPermData(String arg1, PermissionData arg2);
	void setGroupPermData(String arg1, PermissionData data);
	PermissionData getUserPermData(String paramString);
	PermissionData getGroupPermData(String paramString);
	PermissionData resolvePermData(String paramString, PermissionData paramPermissionData);
	void setRecord(String paramString, PermissionRecord paramPermissionRecord);
	PermissionRecord loadRecord(String paramString) throws ServiceException;
	PermissionRecord findRecord(String paramString) throws ServiceException;
	RxPermData getRxPermForTarget(String userId, String targetId);
	ManagerPermData getManagerPerm(String paramString);
	ActionLevel checkAccessLevel(String arg1, String arg2);
	ActionLevel checkRoleAccess(String arg1, String arg2);
	DeviceAccess getDeviceAccess(String arg1, String arg2);
	DeviceAccess getGroupAccess(String paramString1, String paramString2);
	void setFilterData(String arg1, SettingsFilter arg2);
	SettingsFilter getFilterData(String arg1);
	void insertRecord(String arg1, PermissionRecord arg2);
	void setRecordJ(String arg1, PermissionSet arg2) throws ServiceException;
	PermissionSet loadRecordJ(String arg1) throws ServiceException;
	void moveRecordJ(String arg1, String arg2, String arg3);
	void moveRecord(String arg1, String arg2, String arg3);
	PermissionRecord findRecordById(String paramString) throws ServiceException;
	void storeRecord(String arg1, PermissionRecord arg2);
}
