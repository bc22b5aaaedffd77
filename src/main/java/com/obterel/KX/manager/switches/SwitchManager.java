/*
 * Keeps the network switches of the settings store in memory: loads them at init, and adds,
 * updates and reads them for the facade, writing every change through to the store.
 */
package com.obterel.KX.manager.switches;

import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.SwitchStats;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class SwitchManager {
	private static final Logger log = Log.getLogger(SwitchManager.class);

	private final Map<String, SwitchInfo> switches = new LinkedHashMap<String, SwitchInfo>();
	private BaseDataAccess store;

	public synchronized void init() {
		store = ServerMain.getLogStore();
		reload();
	}

	private void reload() {
		switches.clear();
		for (SwitchInfo sw : store.listSwitches()) {
			switches.put(sw.getId(), sw);
		}
	}

	public synchronized SwitchInfo addSwitch(String sessionId, SwitchInfo info) throws ServiceException {
		SwitchInfo added = store.addSwitch(info);
		switches.put(added.getId(), added);
		return added;
	}

	/**
	 * Returns null when the switch is not stored or the store rejects the update.
	 */
	public synchronized SwitchInfo updateSwitch(String sessionId, SwitchInfo info) {
		try {
			SwitchInfo updated = store.addOrUpdateDiTrigger(info);
			switches.put(updated.getId(), updated);
			return updated;
		} catch (Exception e) {
			log.warn("Switch {} not updated: {}", info.getId(), e.toString());
			return null;
		}
	}

	public synchronized SwitchInfo findSwitch(String sessionId, String id) {
		return switches.get(id);
	}

	public synchronized SwitchInfo getSwitch(String sessionId, String id) throws ManagerException {
		SwitchInfo sw = store.getSwitch(id);
		if (sw == null) {
			throw new ManagerException(ResultCode.SWITCH_NOT_FOUND);
		}
		switches.put(id, sw);
		return sw;
	}

	/**
	 * reload reads the store again first.
	 */
	public synchronized SwitchInfo[] getSwitches(String sessionId, boolean reload) throws ServiceException {
		if (reload) {
			reload();
		}
		return switches.values().toArray(new SwitchInfo[0]);
	}

	public synchronized SwitchStats getSwitchCounts() {
		SwitchStats stats = new SwitchStats();
		stats.total = switches.size();
		return stats;
	}
}
