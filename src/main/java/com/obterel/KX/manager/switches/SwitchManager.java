/*
 * Keeps the network switches of the settings store in memory: loads them at init, and adds,
 * updates and reads them for the facade, writing every change through to the store and queueing a
 * SwitchEvent for it.
 */
package com.obterel.KX.manager.switches;

import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.SwitchEvent;
import app.manager.facade.QueryParams;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.SwitchStats;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class SwitchManager {
	private static final Logger log = Log.getLogger(SwitchManager.class);

	private final Map<String, SwitchInfo> switches = new LinkedHashMap<String, SwitchInfo>();
	private BaseDataAccess store;
	private EventManager eventBus;

	public synchronized void init() {
		store = ServerMain.getLogStore();
		eventBus = ServerMain.getMessageBus();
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
		// The tree names no switch event codes: 24577 (0x6001) added and 24579 (0x6003) changed
		// follow the other groups (0x0201/0x0203 targets, 0x2001/0x2003 users) in the free 0x60xx.
		eventBus.enqueueForSession(new SwitchEvent(24577, added), sessionId);
		return added;
	}

	/**
	 * Returns null when the switch is not stored or the store rejects the update.
	 */
	public synchronized SwitchInfo updateSwitch(String sessionId, SwitchInfo info) {
		try {
			SwitchInfo updated = store.addOrUpdateDiTrigger(info);
			switches.put(updated.getId(), updated);
			eventBus.enqueueForSession(new SwitchEvent(24579, updated), sessionId);
			return updated;
		} catch (Exception e) {
			log.warn("Switch {} not updated: {}", info.getId(), e.toString());
			return null;
		}
	}

	/**
	 * Takes the switch fields named in params (name, description, type, mac, locID); every other
	 * pair goes into the switch's SNMP settings JSON. The switch is then written to the store.
	 */
	@SuppressWarnings("unchecked")
	public synchronized ResultCode setSwitchParams(String sessionId, String id, QueryParams params) {
		SwitchInfo sw = switches.containsKey(id) ? switches.get(id) : store.getSwitch(id);
		if (sw == null) {
			return ResultCode.SWITCH_NOT_FOUND;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			Map<String, Object> snmp = sw.getSnmp_Json() == null || sw.getSnmp_Json().isEmpty()
					? new LinkedHashMap<String, Object>() : mapper.readValue(sw.getSnmp_Json(), LinkedHashMap.class);
			for (Map.Entry<String, String> e : params.entrySet()) {
				String k = e.getKey(), v = e.getValue();
				if (k.equals("name")) sw.setName(v);
				else if (k.equals("description")) sw.setDescription(v);
				else if (k.equals("type")) sw.setType(Integer.parseInt(v.trim()));
				else if (k.equals("mac")) sw.setMac(v);
				else if (k.equals("locID")) sw.setLocID(Integer.parseInt(v.trim()));
				else snmp.put(k, v);
			}
			sw.setSnmp_Json(mapper.writeValueAsString(snmp));
		} catch (Exception e) {
			log.warn("Switch {} parameters not taken: {}", id, e.toString());
			return ResultCode.FAIL;
		}
		return updateSwitch(sessionId, sw) == null ? ResultCode.FAIL : ResultCode.SUCCESS;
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
