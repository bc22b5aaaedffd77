/*
 * A HashMap whose get reloads the owning PermissionManager's stored maps once the last load is
 * more than ten seconds old, unless ServerMain.isSelfWorking() is true.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.main.ServerMain;

import java.util.HashMap;
import java.util.Map;

class RefreshingPermMap extends HashMap {
    final PermissionManager outer;

    public RefreshingPermMap(PermissionManager param1, Map paramMap) {
		super(paramMap);
        outer = param1;
	}

	public RefreshingPermMap(PermissionManager param1) {
        outer = param1;
	}

	public PermissionData getAndRefresh(Object paramObject) {
        // Reload the permission cache once it is older than ten seconds
        if (!ServerMain.isSelfWorking()) {
            if (System.currentTimeMillis() - outer.lastRefreshTime > 10000L) {
                outer.reloadCache();
            }
        }
        return (PermissionData) super.get(paramObject);
    }

	@Override
	public Object get(Object paramObject) {
		return getAndRefresh(paramObject);
	}
}
