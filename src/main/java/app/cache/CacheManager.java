/*
 * Keeps alert settings in memory, grouped by a level of 1, 2 or 3 and then by id, and loads each
 * level from the alert table through AlertDao. initialize must run first: it fetches the settings
 * store and message bus from ServerMain and fills all three levels. Reads return copies and may
 * re-read a level from the database, while saveItems and the delete path write the table and then
 * rebuild or patch the cache. Every database step borrows a session with
 * DbSession.getInstanceHolder and hands it back with DbSession.setInstance.
 */
package app.cache;

import app.daemon.BackupSettings2;
import app.daemon.Device2;
import app.db.AlertDao;
import app.db.AlertTable;
import app.db.DbSession;
import app.devicedb.BaseDataAccess;
import app.event.EventManager;
import app.event.LastStatusEvent;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ServerMain;
import com.google.common.eventbus.Subscribe;
import encoding.BeanFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class CacheManager {
	private static final Logger LOG = Log.getLogger(CacheManager.class);

	/**
	 * Null until initialize runs, so isAlertSound and setAlertSound need initialize first.
	 */
	protected BaseDataAccess settings;

	private EventManager config;
	private AlertDao queryHelper = AlertDao.getInstance();
	private HashMap<Integer, HashMap<String, AlertSettings>> cache = new HashMap<Integer, HashMap<String, AlertSettings>>();

	public CacheManager() {
	}

	public void initialize() {
		this.settings = ServerMain.getLogStore();
		this.config = ServerMain.getMessageBus();
		reloadCaches();
	}

	private synchronized void reloadCaches() {
		try {
			HashMap<Integer, HashMap<String, AlertSettings>> fresh = new HashMap<Integer, HashMap<String, AlertSettings>>();
			HashMap<String, AlertSettings> caches = loadLevel(1);
			fresh.put(1, caches);
			caches = loadLevel(2);
			fresh.put(2, caches);
			caches = loadLevel(3);
			fresh.put(3, caches);
			cache.clear();
			cache.putAll(fresh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAlertSound() {
		String boolean2 = settings.getSetting("POPALERT_SOUND");
		if(boolean2==null)return true;
		try {
			HashMap<String, Object> map = (HashMap<String, Object>) BeanFactory.deserialize(HashMap.class, boolean2);
			// The setting holds a serialized map whose "alarm" entry is a Boolean; a missing
			// entry, wrong type or parse error lands in the catch and also yields true.
			return (((Boolean) map.get("alarm")).booleanValue());
		} catch (Exception e) {
			return true;
		}
	}

	public void setAlertSound(boolean boolean1) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("alarm", Boolean.valueOf(boolean1));
		String boolean2 = BeanFactory.serialize(map);
		settings.saveSetting("POPALERT_SOUND", boolean2);
	}

	public synchronized HashMap<String, AlertSettings> getItems(String username, int type) {
		HashMap<String, AlertSettings> map = this.cache.get(Integer.valueOf(type));
		// A level is re-read when it was never cached, or on every call while
		// ServerMain.isSelfWorking() is false.
		if (map == null || !ServerMain.isSelfWorking()) {
			map = loadLevel(type);
			cache.put(type, map);
		}
		HashMap<String, AlertSettings> result = new HashMap<String, AlertSettings>();
		Iterator<Map.Entry<String, AlertSettings>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			// Each entry goes into a separate result map as a new AlertSettings built from the
			// cached one, so changing the map leaves the cache map unchanged.
			AlertSettings set = new AlertSettings(it.next().getValue());
			result.put(set.getId(), set);

		}
		return result;
	}

	/**
	 * Searches levels 1, 2, then 3 and returns a new AlertSettings for the first match, or null.
	 */
	public synchronized AlertSettings getItem(String id) {
		HashMap<String, AlertSettings> map = (HashMap<String, AlertSettings>) cache.get(1);
		if (map != null && map.containsKey(id))
			return new AlertSettings(map.get(id));
		map = (HashMap<String, AlertSettings>) cache.get(2);
		if (map != null && map.containsKey(id))
			return new AlertSettings(map.get(id));
		map = (HashMap<String, AlertSettings>) cache.get(3);
		if (map != null && map.containsKey(id))
			return new AlertSettings(map.get(id));
		return null;
	}

	@SuppressWarnings("unused")
	private HashMap<String, AlertSettings> loadLevel(int type) {
		ArrayList<AlertSettings> items = new ArrayList<AlertSettings>();

		DbSession s = DbSession.getInstanceHolder();
		// Each row holds id, type and opt in the same order that saveItems writes them.
		ArrayList<Object[]> values = queryHelper.findByObjectType(s, type);
		int len = values.size();
		if (len <= 0) {
			DbSession.setInstance(s);
			return new HashMap<String, AlertSettings>();
		}
		HashMap<String, AlertSettings> list = new HashMap<String, AlertSettings>();
		for (int i = 0; i < len; ++i) {
			Object[] result = values.get(i);
			AlertSettings set = new AlertSettings((String) result[0], (Integer) result[1], (Integer) result[2]);
			list.put(set.getId(), set);
		}
		DbSession.setInstance(s);
		
		return list;
	}

	/**
	 * Types 1 and 2 are kept only if ServerMain's device manager finds the id. Type 3 is kept if it
	 * is "primary" or matches the host of one of the user's secondaries. Other types are dropped.
	 * A failure returns null.
	 */
	private ArrayList<AlertSettings> filterAccessible(String username, ArrayList<AlertSettings> allItems) {
		ArrayList<AlertSettings> items = new ArrayList<AlertSettings>();
		try {
			BackupSettings2 mode = ServerMain.getWorkingModeState().getBackupSettings(username);
			Device2[] secondaries = mode.getSecondaryList();
			for (int i = 0; i < allItems.size(); ++i) {
				AlertSettings item = allItems.get(i);
				switch (item.getType()) {
				case 1:
				case 2:
					if (ServerMain.getDeviceManager().getDeviceById(item.getId()) != null) {
						items.add(item);
					}
					break;
				case 3:
					if (item.getId().equals("primary")) {
						items.add(item);
						break;
					}
					for (int j = 0; j < secondaries.length; ++j) {
						if (item.getId().equals(secondaries[j].host)) {
							items.add(item);
							break;
						}
					}
					break;
				default:
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return items;
	}

	/**
	 * Replaces the whole table with the accessible items. It returns -1 if any findId call gave
	 * null, but the remaining rows are still processed; for example, a null on the second of three
	 * items still sends all three through findId.
	 */
	public synchronized int saveItems(String username, ArrayList<AlertSettings> items) {
		items = filterAccessible(username, items);
		if (items == null)
			return -1;
		int ret = 1;
		DbSession s = DbSession.getInstanceHolder();
		// A null WHERE clause targets every row before the new rows are written.
		s.executeStatement(s.buildDeleteSql(AlertTable.TABLE.tableName, null));
		Object[] v = new Object[AlertTable.COLUMN_DEFS.length];
		for (int i = 0; i < items.size(); ++i) {
			AlertSettings set = items.get(i);
			v[0] = set.getId();
			v[1] = set.getType();
			v[2] = set.getOpt();
			String id = queryHelper.findId(s, v);
			if(id==null)ret=-1;
		}
		DbSession.setInstance(s);
		reloadCaches();
		return ret;
	}

	public synchronized int removeItem(String username, int type) {
		return (deleteRecord(username, type));
	}

	/**
	 * Returns 1 and drops the id from the cached level given by type only when the delete
	 * succeeds; otherwise it returns -1 and the cache is untouched.
	 */
	private int deleteRecord(String id, int type) {
		// single quotes are doubled so the id cannot break out of the SQL literal
		String sql = "WHERE objectId = '" + (id == null ? null : id.replace("'", "''")) + "'";
		DbSession s = DbSession.getInstanceHolder();
		boolean deleted = s.executeStatement(s.buildDeleteSql(AlertTable.TABLE.tableName, sql));
		DbSession.setInstance(s);
		if (deleted) {
			HashMap<String, AlertSettings> level = cache.get(type);
			if (level != null)
				level.remove(id);
			return 1;
		}
		return -1;
	}

	/**
	 * Deletes level-3 entries that are neither "primary" nor a current secondary host. Example:
	 * entries "primary", "hostA" and "hostB" with secondaries [hostA] leave only "hostB", which is
	 * then deleted.
	 */
	public synchronized void removeStaleEntries(String username, BackupSettings2 mode) {
		try {
			HashMap<String, AlertSettings> map = getItems("", 3);

			if (map.containsKey("primary")) {
				map.remove("primary");
			}

			if (map.size() == 0)
				return;
			Device2[] secondaries = mode.getSecondaryList();
			for (int i = 0; i < secondaries.length; ++i) {
				String ip = secondaries[i].host;
				if (map.containsKey(ip)) {
					map.remove(ip);
				}
			}

			if (map.size() > 0) {
				Iterator<String> iter = map.keySet().iterator();
				while (iter.hasNext()) {
					deleteRecord(iter.next(), 3);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Subscribe
	public void onEvent(LastStatusEvent e) {
		// Only the change from last status 1 to current status 2 triggers a full reload.
		if (e.getLastStatus() == 1 && e.getCurrentStatus() == 2) {
			this.reloadCaches();
		}
	}
}
