/*
 * Keeps per-user and per-group permission data loaded from the store, and derives each user's
 * effective permissions. It merges the permissions of all the user's groups, adds every registered
 * target, and then applies the user's own entries on top. Setters write to the store first and
 * change the in-memory maps only when that save succeeds. They then mark computed results stale,
 * and resolvePermData recomputes a stale entry on the next read. Event-bus handlers strip removed
 * users, groups, targets, presets and VMCN entities from the maps and invalidate computed results.
 * initialize must run before any other call, because it wires up the store, directory, device
 * registry and event bus.
 */
package com.obterel.KX.manager.security;

import database.ConnectionEvent;
import db.IdLookupDefs;
import db.IdTableDefs;
import database.StatsBase;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import com.obterel.KX.manager.main.ManagerException;
import app.event.DeviceEvent;
import app.event.EventManager;
import app.event.LastStatusEvent;
import app.event.PresetEvent;
import app.event.TGroupEvent;
import app.event.TargetEvent;
import app.event.UGroupEvent;
import app.event.UserEvent2;
import app.event.VmcnEvent;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ServerMain;
import app.user.User;
import app.user.UserManager;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.Objects;

public class PermissionManager implements Authenticator2 {
	/**
	 * Stored permissions keyed by user id, as loaded from the store. reloadCache swaps in a new
	 * map, so a reference obtained earlier through getUserPerms no longer sees later reloads.
	 */
	private Map<String, PermissionData> userPerms = new RefreshingPermMap(this);
	/**
	 * Stored permissions keyed by group id; reloadCache replaces this map the same way as
	 * userPerms.
	 */
	private Map<String, PermissionData> groupPerms = new RefreshingPermMap(this);

	public Map<String, PermissionData> getUserPerms() {
		return userPerms;
	}

	public Map<String, PermissionData> getGroupPerms() {
		return groupPerms;
	}

	public Map<String, PermissionData> getComputedPerms() {
		return computedPerms;
	}

	/**
	 * Effective result per user id. Each entry carries a valid flag that invalidateCache clears
	 * and resolvePermData checks. This map and computedBasePerms are final, and reloadCache never
	 * touches them.
	 */
	private final Map<String, PermissionData> computedPerms = new RefreshingPermMap(this);
	/**
	 * Per user id, the merge of the user's groups alone, before the user's own entries are
	 * applied; computePermData fills it through its mask argument.
	 */
	private final Map<String, PermissionData> computedBasePerms = new RefreshingPermMap(this);
	private static final int CACHE_TIMEOUT = 10 * 1000;
	private BaseDataAccess store;
	private UserManager directory;
	private DeviceManager deviceRegistry;
	private EventManager eventBus;
    /**
     * Time of the last successful load, which RefreshingPermMap compares with the clock. It is
     * unchanged when loading fails, so later reads keep retrying the load.
     */
    long lastRefreshTime = 0;

    @Override
    public void initialize() {
        store = ServerMain.getLogStore();
        ServerMain.getMessageBus().register(this);
        directory = ServerMain.getUserRegistry();
        deviceRegistry = ServerMain.getDeviceManager();
        eventBus = ServerMain.getMessageBus();
        eventBus.register(this);
        // Must come after the assignments above, because reloadCache reads store.
        reloadCache();
    }

    // 更新缓存
    public void reloadCache() {
        // On failure the previous maps and lastRefreshTime stay as they were. Computed entries are
        // not invalidated here, so callers that change stored data call invalidateCache after
        // reloading.
        try {
            userPerms = new RefreshingPermMap(this, store.getAllUserDetails());
            groupPerms = new RefreshingPermMap(this, store.getAllGroupDetails());
            lastRefreshTime = System.currentTimeMillis();
        } catch (ManagerException ex) {
            ex.printStackTrace();
        }
    }
	

	private PermissionData getOrCreateUserPerms(String param1) {
		// Reading through the map may trigger reloadCache, which replaces userPerms. The put
		// re-reads the field, so a newly created entry lands in whichever map is current.
		PermissionData localPermissionData = (PermissionData) this.userPerms.get(param1);
		if (localPermissionData == null) {
			localPermissionData = new PermissionData();
			this.userPerms.put(param1, localPermissionData);
		}
		return localPermissionData;
	}

	private PermissionData getOrCreateGroupPerms(String param1) {
		PermissionData localPermissionData = (PermissionData) this.groupPerms.get(param1);
		if (localPermissionData == null) {
			localPermissionData = new PermissionData();
			this.groupPerms.put(param1, localPermissionData);
		}
		return localPermissionData;
	}

    @Override
    public void setUserPerm(String arg1, String arg2, Perm arg3) {
        // If the store write throws, the method returns and neither the cache nor the computed
        // result changes. Invalidation is lazy, so marking the entry stale before updating the
        // cached entry still gives the new value on the next resolvePermData call.
        try {
            this.store.setTargetPermission(arg1, arg2, arg3);
            invalidateCache(arg1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        PermissionData s = getOrCreateUserPerms(arg1);
        s.setPerm(arg2, arg3);
    }

    // 从cache中拿
	@Override
	public Perm getUserPerm(String paramString1, String paramString2) {
		// Returns only the user's own stored entry, with no group merge; it is null when the user
		// has no stored data.
		PermissionData localPermissionData = (PermissionData) this.userPerms.get(paramString1);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getPerm(paramString2);
	}

	@Override
	public void setGroupPerm(String paramString1, String paramString2, Perm paramPerm) {
		try {
            this.store.setGroupPermission(paramString1, paramString2, paramPerm);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		PermissionData localPermissionData = getOrCreateGroupPerms(paramString1);
		localPermissionData.setPerm(paramString2, paramPerm);
        // A group change can alter every member's effective result, and members are not looked up
        // here, so every computed entry is marked stale.
        invalidateCache(null);
	}

	@Override
	public Perm getGroupPerm(String paramString1, String paramString2) {
		PermissionData localPermissionData = (PermissionData) this.groupPerms.get(paramString1);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getPerm(paramString2);
	}

	@Override
	public void setUserEntryPerm(String paramString1, String paramString2, Perm paramPerm) {
		try {
			this.store.setUgroupPermission(paramString1, paramString2, paramPerm);
		} catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		PermissionData localPermissionData = getOrCreateUserPerms(paramString1);
		localPermissionData.setEntryPerm(paramString2, paramPerm);
        // Only this user's computed entry needs recomputing.
        invalidateCache(paramString1);
	}

	@Override
	public Perm getUserEntryPerm(String paramString1, String paramString2) {
		PermissionData localPermissionData = (PermissionData) this.userPerms.get(paramString1);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getEntryPerm(paramString2);
	}

	@Override
	public void setGroupEntryPerm(String paramString1, String paramString2, Perm paramPerm) {
        try {
			this.store.setUserPermission(paramString1, paramString2, paramPerm);
		} catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		PermissionData localPermissionData = getOrCreateGroupPerms(paramString1);
		localPermissionData.setEntryPerm(paramString2, paramPerm);
        invalidateCache(null);
	}

	@Override
	public Perm getGroupEntryPerm(String paramString1, String paramString2) {
		PermissionData localPermissionData = (PermissionData) this.groupPerms.get(paramString1);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getEntryPerm(paramString2);
	}

	@Override
	public Perm getEffectivePerm(String paramString1, String paramString2) {
		// When the effective data has no entry for the target, a new Perm built from the database
		// service's default is returned, so the result is never null. For example, a user with no
		// entry for target t gets new Perm(getDefaultPerm()).
		Perm localPerm = null;
		TargetPermData localTargetPermData = getTargetPerm(paramString1);
		if (localTargetPermData != null)
			localPerm = localTargetPermData.getPerm(paramString2);
		if (localPerm == null)
			return new Perm(ServerMain.getDatabaseService().getDefaultPerm());
		return localPerm;
	}

	@Override
	public PermissionData getEffectiveData(String paramString) {
		// Passing null skips copying the group-only base out of the cache.
		return resolvePermData(paramString, (PermissionData) null);
	}

	@Override
	public PermissionData getMergedPermData(String paramString) {
		// resolvePermData fills this with the user's group-only merge.
		PermissionData maskData = new PermissionData();
		PermissionData localPermissionData1 = resolvePermData(paramString, maskData);
		String[] arrayOfString = this.directory.getGroupIds(paramString);
		// A user without groups gets the cached effective object itself, not a new one.
		if ((arrayOfString == null) || (arrayOfString.length == 0))
			return localPermissionData1;
		// Combines the effective data with the group base for the target, Rx, preset and VMCN
		// parts; the manager data is taken from the effective result unchanged.
		PermissionData localPermissionData2 = new PermissionData();
		localPermissionData2.getTargetPermData().combine(localPermissionData1.getTargetPermData(),
				maskData.getTargetPermData());
		localPermissionData2.getRxPermData().combine(localPermissionData1.getRxPermData(), maskData.getRxPermData());
		localPermissionData2.setManagerPermData(localPermissionData1.getManagerPermData());
		localPermissionData2.getPresetPermData().combine(localPermissionData1.getPresetPermData(),
				maskData.getPresetPermData());
		localPermissionData2.getVMCNPermData().combine(localPermissionData1.getVMCNPermData(),
				maskData.getVMCNPermData());
		return localPermissionData2;
	}

	@Override
	public TargetPermData getTargetPerm(String paramString) {
		PermissionData localPermissionData = getEffectiveData(paramString);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getTargetPermData();
	}

	@Override
	public PresetPermData getPresetPerm(String paramString) {
		PermissionData localPermissionData = getEffectiveData(paramString);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getPresetPermData();
	}

	/**
	 * Uses the combined view from getMergedPermData rather than the effective data alone.
	 */
	private RxPermData getMergedRxPerm(String paramString) {
		PermissionData localPermissionData = getMergedPermData(paramString);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getRxPermData();
	}

	private TargetPermData getMergedTargetPerm(String paramString) {
		PermissionData localPermissionData = getMergedPermData(paramString);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getTargetPermData();
	}

    @Override
    public VmcnPermData getVmcnPerm(String arg1) {
        PermissionData s = getEffectiveData(arg1);
        if (s == null)
            return null;
        return s.getVMCNPermData();
    }

	public PermissionData computePermData(String paramString) {
		return computePermData(paramString, (PermissionData) null);
	}

	/**
	 * The result is built in three steps: the groups are merged, every registered target is added,
	 * then the user's own entries are applied. Manager data is never set, and a new object is
	 * always returned. A non-null paramPermissionData receives objects built from the group
	 * result, taken before the user's entries are applied.
	 */
	public PermissionData computePermData(String paramString, PermissionData paramPermissionData) {
		TargetPermData localTargetPermData1 = new TargetPermData();
		PresetPermData localPresetPermData1 = new PresetPermData();
		RxPermData localRxPermData1 = new RxPermData();
		VmcnPermData localVmcnPermData1 = new VmcnPermData();
		String[] arrayOfString = this.directory.getGroupIds(paramString);
		if ((arrayOfString != null) && (arrayOfString.length != 0)) {
			// The arrays are sized to the group count. Non-null parts are packed at the front,
			// with j, m, i1 and n1 each tracking their own next slot. For example, with three
			// groups where the second has no stored data, slots 0 and 1 are filled, slot 2 stays
			// null, and merge receives that null tail.
			TargetPermData[] arrayOfTargetPermData = new TargetPermData[arrayOfString.length];
			PresetPermData[] arrayOfPresetPermData = new PresetPermData[arrayOfString.length];
			RxPermData[] arrayOfRxPermData = new RxPermData[arrayOfString.length];
			VmcnPermData[] arrayOfVmcnPermData = new VmcnPermData[arrayOfString.length];
			
			int j = 0;
			int m = 0;
			int i1 = 0;
			int n1 = 0;
			for (String str : arrayOfString) {
                PermissionData group = getGroupPermData(str);
                TargetPermData localTargetPermData2 = null;
                PresetPermData localPresetPermData2 = null;
				RxPermData localRxPermData2 = null;
				VmcnPermData localVmcnPermData2 = null;
				if (group != null) {
					localTargetPermData2 = group.getTargetPermData();
					localPresetPermData2 = group.getPresetPermData();
					localRxPermData2 = group.getRxPermData();
					localVmcnPermData2 = group.getVMCNPermData();
					if (localTargetPermData2 != null)
						arrayOfTargetPermData[(j++)] = localTargetPermData2;
					if (localPresetPermData2 != null)
						arrayOfPresetPermData[(m++)] = localPresetPermData2;
					if (localRxPermData2 != null)
						arrayOfRxPermData[(i1++)] = localRxPermData2;
					if (localVmcnPermData2 != null)
						arrayOfVmcnPermData[(n1++)] = localVmcnPermData2;
				}
			}
			localTargetPermData1.merge(arrayOfTargetPermData);

			localPresetPermData1.merge(arrayOfPresetPermData);

			localRxPermData1.merge(arrayOfRxPermData);
			
			localVmcnPermData1.merge(arrayOfVmcnPermData);
		}

        // Runs whether or not the user has groups, so even a user with no group data gets every
        // registered target added.
        DeviceTarget[] arrayOfDeviceTarget = this.deviceRegistry.getAllTargets();
		if (arrayOfDeviceTarget != null) {
			for (DeviceTarget localDeviceTarget : arrayOfDeviceTarget) {
				localTargetPermData1.addTarget(localDeviceTarget);
			}
		}
		PermissionData localPermissionData2 = new PermissionData();
        PermissionData user = getUserPermData(paramString);
		// Returned masks and data
		if (paramPermissionData != null) {
			paramPermissionData.setTargetPermData(new TargetPermData(localTargetPermData1));
			paramPermissionData.setPresetPermData(new PresetPermData(localPresetPermData1));
			paramPermissionData.setRxPermData(new RxPermData(localRxPermData1));
			paramPermissionData.setVMCNPermData(new VmcnPermData(localVmcnPermData1));
		}
		// The user's stored parts are applied last, on top of the group merge.
		if (user != null) {
            localTargetPermData1.overlay(user.getTargetPermData()); 
            localPresetPermData1.overlay(user.getPresetPermData()); 
            localRxPermData1.overlay(user.getRxPermData());
            localVmcnPermData1.overlay(user.getVMCNPermData());
		}
		localPermissionData2.setTargetPermData(localTargetPermData1);
		localPermissionData2.setPresetPermData(localPresetPermData1);
		localPermissionData2.setRxPermData(localRxPermData1);
		localPermissionData2.setVMCNPermData(localVmcnPermData1);
		return localPermissionData2;
	}

    @Override
    public void removeUserPerms(String arg1) {
        try {
            this.store.deleteUserPermissions(arg1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // The stored entry is dropped and this user's computed entry is marked stale.
        this.userPerms.remove(arg1);
        invalidateCache(arg1);
    }

    @Override
    public void removeGroupPerms(String arg1) {
        try {
            this.store.deleteGroupPermissions(arg1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        this.groupPerms.remove(arg1);
        invalidateCache(null);
    }

	@Override
	public void reloadUserCache(String paramString) {
		try {
			this.store.deleteUserPermissions(paramString);
		} catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		// The user's rows are reset in the store, then all stored maps are reloaded.
		reloadCache();
		invalidateCache(paramString);
	}

	@Override
	public void reloadGroupCache(String paramString) {
        try {
            this.store.deleteGroupPermissions(paramString);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
		reloadCache();
		invalidateCache(null);
	}

	@Override
	public void setUserPermData(String arg1, PermissionData arg2) {
		TargetPermData s = arg2.getTargetPermData();
		PresetPermData s2 = arg2.getPresetPermData();
		RxPermData s3 = arg2.getRxPermData();
		VmcnPermData s4 = arg2.getVMCNPermData();
		try {
			this.store.savePermissionData(arg1, arg2);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // A new entry is built from the four parts, with null as the remaining constructor
        // argument. An existing entry is updated part by part, so its other data is kept.
        PermissionData s5 = this.userPerms.get(arg1);
		if (s5 == null) {
			s5 = new PermissionData(s, s3, null, s2, s4);
			this.userPerms.put(arg1, s5);
		} else {
			s5.setTargetPermData(s);
			s5.setPresetPermData(s2);
			s5.setRxPermData(s3);
            s5.setVMCNPermData(s4);
		}
        invalidateCache(arg1);

        // Also clears the valid flag of the device registry's target, receiver and transmitter
        // caches.
        this.deviceRegistry.setTargetCacheValid(false);
        this.deviceRegistry.setReceiverCacheValid(false);
        this.deviceRegistry.setTransmitterCacheValid(false);
	}

	@Override
	public void setGroupPermData(String arg1, PermissionData data) {
		TargetPermData s = data.getTargetPermData();
		PresetPermData s2 = data.getPresetPermData();
		RxPermData s3 = data.getRxPermData();
		VmcnPermData s4 = data.getVMCNPermData();
		try {
            this.store.saveAllPermissions(arg1, data);
		} catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        PermissionData s5 = this.groupPerms.get(arg1);
		if (s5 == null) {
            // The caller's object itself becomes the cached entry, so later changes the caller
            // makes to it show up in the cache.
            this.groupPerms.put(arg1, data);
		} else {
            s5.setTargetPermData(s);
            s5.setPresetPermData(s2);
            s5.setRxPermData(s3);
            s5.setVMCNPermData(s4);
		}
        invalidateCache(null);

        this.deviceRegistry.setTargetCacheValid(false);
        this.deviceRegistry.setReceiverCacheValid(false);
        this.deviceRegistry.setTransmitterCacheValid(false);
    }

	@Override
	public PermissionData getUserPermData(String paramString) {
		return (PermissionData) this.userPerms.get(paramString);
	}

	@Override
	public PermissionData getGroupPermData(String paramString) {
		return (PermissionData) this.groupPerms.get(paramString);
	}

	@Override
	public PermissionData resolvePermData(String paramString, PermissionData paramPermissionData) {
		PermissionData localPermissionData1 = this.computedPerms.get(paramString);
		PermissionData localPermissionData2 = this.computedBasePerms.get(paramString);
		// Entries in both maps are created together on first request. The new computed entry
		// starts invalid, so it is computed just below.
		if (localPermissionData1 == null) {
			localPermissionData1 = new PermissionData();
			localPermissionData1.setValid(false);
			this.computedPerms.put(paramString, localPermissionData1);
			localPermissionData2 = new PermissionData();
			this.computedBasePerms.put(paramString, localPermissionData2);
		}
		// Recompute the cached entry once it has been invalidated
		if (!localPermissionData1.isValid()) {
			// The base entry is passed as the mask, so every recompute also refreshes the
			// group-only data. The cached object is refilled through copyFrom rather than
			// replaced.
			PermissionData localPermissionData3 = computePermData(paramString, localPermissionData2);
			if (localPermissionData3 == null)
				localPermissionData1 = null;
			else {
				localPermissionData1.copyFrom(localPermissionData3);
				localPermissionData1.setValid(true);
			}
		}
		// The caller's object receives the group-only base.
		if (paramPermissionData != null)
			paramPermissionData.copyFrom(localPermissionData2);
		return localPermissionData1;
	}

	@Override
	public void setRecord(String paramString, PermissionRecord paramPermissionRecord) {
		// A record whose isNull() is true is ignored. A null record passes this guard and reaches
		// saveRecord; moveRecord passes null here for the source id.
		if ((paramPermissionRecord != null) && (paramPermissionRecord.isNull()))
			return;
        this.store.setUserPermissions(paramString, paramPermissionRecord);
		// The stored maps are reloaded first, then every computed entry is marked stale.
		reloadCache();
		invalidateCache(null);
	}

	@Override
	public PermissionRecord loadRecord(String paramString) throws ServiceException {
        // Looks the id up as targetId in both the ConnectionEvent and StatsBase tables, each with
        // its own WHERE clause bound to it.
        return this.store.loadPermissions(paramString, ConnectionEvent.TABLE,
                " WHERE targetId =  ?  ORDER BY targetId", StatsBase.TABLE,
                " WHERE targetId =  ?  ORDER BY targetId");
	}

	@Override
	public PermissionRecord findRecord(String paramString) throws ServiceException {
		return this.store.loadTargetPermissions(paramString);
	}

	@Override
	public RxPermData getRxPermForTarget(String userId, String targetId) {
		// Reads only the user's own stored Rx data; group data is not merged in.
		PermissionData data = (PermissionData) this.userPerms.get(userId);
		if (null == data) return null;
		return data.getRxPermData();
	}

	

	@Override
	public ManagerPermData getManagerPerm(String paramString) {
		// Manager data exists only in stored entries, because computePermData never sets it.
		PermissionData localPermissionData = (PermissionData) this.userPerms.get(paramString);
		if (localPermissionData == null)
			return null;
		return localPermissionData.getManagerPermData();
	}

	private void invalidateCache(String paramString) {
		// With an id, only that user's entry is marked stale, and an id with no computed entry is
		// ignored. With null, every entry is marked stale. Nothing is recomputed here.
		if (paramString != null) {
			PermissionData localPermissionData = (PermissionData) this.computedPerms.get(paramString);
			if (localPermissionData != null)
				localPermissionData.setValid(false);
		} else {
			for (PermissionData localPermissionData : this.computedPerms.values())
				localPermissionData.setValid(false);
		}
	}

	@Subscribe
	public void onUserEvent(UserEvent2 paramUserEvent2) {
		// Events without a user are ignored.
		if (paramUserEvent2.getUser() == null)
			return;
        String str = paramUserEvent2.getUser().getId();
		switch (paramUserEvent2.getEventType()) {
		// Event code 8194 drops the user's stored, computed and base entries together, so a later
		// read starts from scratch.
		case 8194:
			if (paramUserEvent2.getUser() != null) {
				this.userPerms.remove(str);
				this.computedPerms.remove(str);
				this.computedBasePerms.remove(str);
			}
			break;
        // Codes 8199 and 8200 only mark this user's computed result stale.
        case 8199:
        case 8200:
			invalidateCache(str);
		}
	}

	@Subscribe
	public void onUserGroupEvent(UGroupEvent paramUserGroupEvent) {
		if (paramUserGroupEvent.getUGroup() == null)
			return;
		String str = paramUserGroupEvent.getUGroup().getId();
		switch (paramUserGroupEvent.getEventType()) {
        // There is no break after the group's stored entry is removed, so 8210 falls through and
        // invalidates every computed entry, as 8215 and 8216 do.
        case 8210:
			this.groupPerms.remove(str);
        case 8215:
        case 8216:
			invalidateCache(null);
		}
	}

	@Subscribe
	public void onTargetEvent(TargetEvent paramRemoveTargetEvent) {
		if (paramRemoveTargetEvent.getTarget() == null)
			return;
		String str = paramRemoveTargetEvent.getTarget().getId();
		switch (paramRemoveTargetEvent.getEventType()) {
        // For code 514 the target id is cleared from every stored and computed entry before
        // invalidation, so cached results no longer hold it. Code 517 only invalidates.
        case 514: {
            for (PermissionData localPermissionData : this.userPerms.values())
				localPermissionData.setPerm(str, (Perm) null);
			for (PermissionData s7 : this.groupPerms.values())
				s7.setPerm(str, (Perm) null);
			for (PermissionData localPermissionData2 : this.computedPerms.values())
				localPermissionData2.setPerm(str, (Perm) null);
			for (PermissionData localPermissionData3 : this.computedBasePerms.values())
				localPermissionData3.setPerm(str, (Perm) null);
			invalidateCache(null);
		}
        break; case 517: {
				invalidateCache(null);
			}
        }
	}

	@Subscribe
	public void onEntityEvent(VmcnEvent paramVmcnEvent) {
		if (paramVmcnEvent.getEntity() == null)
			return;
        String str = paramVmcnEvent.getEntity().getId();
		switch (paramVmcnEvent.getEventType()) {
        // Code 12354 clears this VMCN id from every stored and computed entry, then invalidates
        // all entries.
        case 12354: {
            for (PermissionData localPermissionData : this.userPerms.values())
                localPermissionData.setVmcnPerm(str, null);
            for (PermissionData s7 : this.groupPerms.values())
                s7.setVmcnPerm(str, null);
            for (PermissionData localPermissionData2 : this.computedPerms.values())
                localPermissionData2.setVmcnPerm(str, null);
            for (PermissionData localPermissionData3 : this.computedBasePerms.values())
                localPermissionData3.setVmcnPerm(str, null);
            invalidateCache(null);
        }
		}
	}

	@Subscribe
	public void onTGroupEvent(TGroupEvent paramCGroupEvent) {
		if (paramCGroupEvent.getTGroup() == null)
			return;
        String str = paramCGroupEvent.getTGroup().getId();
		switch (paramCGroupEvent.getEventType()) {
        // Code 529 clears entry permissions keyed by this target group id in every map. Code 533
        // only invalidates.
        case 529: {
            for (PermissionData localPermissionData : this.userPerms.values())
                localPermissionData.setEntryPerm(str, null);
            for (PermissionData s7 : this.groupPerms.values())
                s7.setEntryPerm(str, null);
            for (PermissionData localPermissionData2 : this.computedPerms.values())
                localPermissionData2.setEntryPerm(str, null);
            for (PermissionData localPermissionData3 : this.computedBasePerms.values())
                localPermissionData3.setEntryPerm(str, null);
            invalidateCache(null);
        }
        break; case 533:
            invalidateCache(null);
		}
	}

	@Subscribe
	public void onPresetEvent(PresetEvent paramPresetEvent) {
		Device localDevice = paramPresetEvent.getPreset();
		if (localDevice == null)
			return;
		String str = localDevice.getId();
		switch (paramPresetEvent.getEventType()) {
        // Code 2050 clears the action level for this preset id in every map before invalidating.
        case 2050: {
            for (PermissionData localPermissionData : this.userPerms.values())
                localPermissionData.setActionLevel(str, (ActionLevel) null);
            for (PermissionData s7 : this.groupPerms.values())
                s7.setActionLevel(str, (ActionLevel) null);
            for (PermissionData localPermissionData2 : this.computedPerms.values())
                localPermissionData2.setActionLevel(str, (ActionLevel) null);
            for (PermissionData localPermissionData3 : this.computedBasePerms.values())
                localPermissionData3.setActionLevel(str, (ActionLevel) null);
            invalidateCache(null);
        }
		}
	}

	@Subscribe
	public void onDeviceEvent(DeviceEvent paramDeviceEvent) {
		BaseEntity localBaseEntity = paramDeviceEvent.getEntity();
		// Only receiver devices are handled. Event code 262 reloads the stored maps and
		// invalidates every computed entry.
		if ((localBaseEntity == null) || (!(localBaseEntity instanceof RxDevice)))
			return;
		switch (paramDeviceEvent.getEventType()) {
        case 262:
			reloadCache();
			invalidateCache(null);
        }
	}

    @Override
	public ActionLevel checkAccessLevel(String arg1, String arg2) {
        PresetPermData presetPerms;
        ActionLevel level = null;
        // An unknown user gets null and an admin gets FULL. Role 1 gets null. Any other user gets
        // the preset level from the effective data, with DEFAULT as the fallback; for example, a
        // non-admin with role 3 and no preset entry gets DEFAULT.
        User user = this.directory.getUser(arg1);
        if (user == null) {
            return level;
        }
        if (user.isAdmin()) {
            level = ActionLevel.FULL;
        } else if (user.getRole() == 1) {
            return level;
        } else {
            presetPerms = getPresetPerm(arg1);
            if (null != presetPerms) {
                level = presetPerms.getLevel(arg2);
            }
            if (null == level) {
                return ActionLevel.DEFAULT;
            }
        }
        return level;
    }

	@Override
	public ActionLevel checkRoleAccess(String arg1, String arg2) {
        ActionLevel level = null;
        User user = this.directory.getUser(arg1);
        if (user == null) {
            return level;
        }
        // Roles 0, 1 and 2 map to FULL; any other role, like an unknown user, yields null.
        switch (user.getRole()) {
        case 0:
        case 1:
        case 2:
            level = ActionLevel.FULL;
            break;
        }
        return level;
    }

	private DeviceAccess resolveDeviceAccess(String arg1, RxDevice arg2) {
        DeviceAccess access = null;
        User user = this.directory.getUser(arg1);
        if (user == null)
            return access;
        if (arg2 == null)
            return access;
        // The device's own permission is checked first, and if it is not allowed it is returned
        // even to admins. An admin then gets FULL. For other users, an Rx entry is used when
        // present, Rx data without an entry for this device gives FULL, and a user with no Rx data
        // keeps the device's own access.
        access = new DeviceAccess(arg2.getPerm());
        if (!access.isAllowed()) {
            return access;
        }
        if (user.isAdmin()) {
            access = DeviceAccess.FULL;
        } else {
            RxPermData s3 = getMergedRxPerm(arg1);
            if (null != s3) {
                access = s3.getAccess(arg2.getId());
            }
            if (access == null)
                return DeviceAccess.FULL;
        }
        return access;
    }

    @Override
	public DeviceAccess getDeviceAccess(String arg1, String arg2) {
        return resolveDeviceAccess(arg1, this.deviceRegistry.findReceiver(arg2));
    }

    private DeviceAccess resolveGroupAccess(String paramString, TransmitterDevice paramCGroup) {
		DeviceAccess localPortAccess = null;
		User user = this.directory.getUser(paramString);
		if (user == null)
			return localPortAccess;
		if (paramCGroup == null)
			return localPortAccess;
		if (user.isAdmin())
			localPortAccess = DeviceAccess.FULL;
		else {
            // Several cases yield null: an unknown user, a missing transmitter, no merged target
            // data, no entry for this transmitter, or an entry that is not accessible. Only an
            // accessible entry gives a DeviceAccess built from byte 1.
            TargetPermData targetPerm = getMergedTargetPerm(paramString);
            if (null != targetPerm) {
                Perm p = targetPerm.getPerm(paramCGroup.getId());
                if (p == null)
					return localPortAccess;
				if (p.isAccessible())
					localPortAccess = new DeviceAccess((byte) 1);
			}
		}
		return localPortAccess;
	}

	@Override
	public DeviceAccess getGroupAccess(String paramString1, String paramString2) {
        return resolveGroupAccess(paramString1, this.deviceRegistry.getTransmitter(paramString2));
	}

	@Subscribe
	public void onEvent(LastStatusEvent paramLastStatusEvent) {
		// Reloads only on the transition from status 1 to status 2; other transitions are ignored.
		if (paramLastStatusEvent.getLastStatus() == 1 && paramLastStatusEvent.getCurrentStatus() == 2) {
			reloadCache();
		}
	}

	@Override
	public void setFilterData(String arg1, SettingsFilter arg2)
    {
        // When the stored filter already equals the new one, nothing is written, reloaded or
        // invalidated.
        if (getFilterData(arg1).equals(arg2))
            return;

        this.store.savePresetPermissions(arg1, arg2);
        reloadCache();
        invalidateCache(null);
    }

	@Override
	public SettingsFilter getFilterData(String arg1)
    {
        return this.store.loadPresetPermissions(arg1);
    }

	@Override
	public void insertRecord(String arg1, PermissionRecord arg2)
    {
        this.store.saveTargetPermissions(arg1, arg2);
        
        reloadCache();
        invalidateCache(null);
    }

	@Override
	public void setRecordJ(String arg1, PermissionSet arg2) throws ServiceException {
        // When the stored set already equals the new one, nothing is written, reloaded or
        // invalidated.
        if (Objects.equals(loadRecordJ(arg1), arg2)) {
            return;
        }
        this.store.saveDevicePermissions(arg1, arg2);
        reloadCache();
        invalidateCache(null);
	}

    @Override
    public PermissionSet loadRecordJ(String arg1) throws ServiceException {
        return this.store.loadDevicePermissions(arg1);
	}

	@Override
	public void moveRecordJ(String arg1, String arg2, String arg3) {
        try {
            // Copies the set from arg2 to arg3, then calls setRecordJ with null for arg2. Nothing
            // happens when arg2 has no set, and store errors are printed and swallowed.
            PermissionSet Perm = loadRecordJ(arg2);
            if (Perm != null) {
                setRecordJ(arg3, Perm);
                setRecordJ(arg2, null);
            }
        } catch (ServiceException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void moveRecord(String arg1, String arg2, String arg3) 
    {
        try 
        {
            // Copies the record found for arg2 to arg3, then calls setRecord with null for arg2.
            // Nothing happens when no record is found, and store errors are printed and swallowed.
            PermissionRecord pr = loadRecord(arg2);
            if (pr != null) {
                setRecord(arg3, pr);
                setRecord(arg2, null);
            }
        } catch (ServiceException ex) {
            ex.printStackTrace();
        }
    }

	@Override
	public PermissionRecord findRecordById(String paramString) throws ServiceException {
		// Works like loadRecord, but matches the id column in the IdTableDefs and IdLookupDefs
		// tables.
		return this.store.loadPermissions(paramString, IdTableDefs.TABLE, 
                " WHERE id =  ?  ORDER BY id", IdLookupDefs.TABLE,
                " WHERE id =  ?  ORDER BY id");
    }

    @Override
    public void storeRecord(String arg1, PermissionRecord arg2)
    {
        // A record whose isNull() is true is ignored; null still reaches storeRecord.
        if ((null != arg2 && arg2.isNull()))
            return;
        
        this.store.setGroupPermissions(arg1, arg2);

        reloadCache();
        invalidateCache(null);
	}
}
