/*
 * Keeps an in-memory, id-ordered copy of the preset polling entries held by the log store. Add,
 * update, remove, start and stop requests go to the store first, and the copy is updated
 * afterwards. Every public method is synchronized on the manager, so the pollings map and the run
 * states in states change under one lock. init must run before anything else, because it fetches
 * the store, device manager and session manager from ServerMain. A run of a polling is
 * executePreset: it picks the next preset of a PollingState in round-robin order and routes it on
 * a cached thread pool under a shared schedule login session.
 */
package preset.polling;

import app.user.User;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;

import app.devicedb.LogStore;
import app.devicedb.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class PresetPollingManager
{
	private static final Logger logger = Log.getLogger(PresetPollingManager.class);

	/**
	 * These are the bounds used by clampInterval.
	 */
	private static final int MIN_INTERVAL = 5;
	private static final int MAX_INTERVAL = 999;

	/**
	 * This fixed account opens the schedule login session that executePreset routes presets under.
	 */
	private static final User SCHEDULE_USER = new User("PresetPolling", "", "", 0);

	/**
	 * Maps polling id to entry, in the order the store returned or added them. reload rebuilds it,
	 * and the add, update, remove, start and stop methods keep it in step with the store.
	 */
	private final Map<Integer, PollingEntry> pollings = new LinkedHashMap<Integer, PollingEntry>();
	/**
	 * Maps polling id to its run state. An id counts as running only while its state is present
	 * here and active is set; cancelPolling removes entries.
	 */
	private final Map<Integer, PollingState> states = new ConcurrentHashMap<Integer, PollingState>();
	/**
	 * shutdown stops this pool with shutdownNow, which also interrupts running tasks.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
	/**
	 * The field is static, so all managers share it, and shutdown on any one of them stops it for
	 * all.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private LogStore deviceStore;
	private DeviceManager deviceApi;
	private KxSessionManager sessionService;
	/**
	 * This login session is cached and reused across executions, and getSessionId replaces it
	 * lazily.
	 */
	private ManagedSession scheduleSession;

	public void init()
	{
		// These fields are null until init runs, and every store, device and session call goes
		// through them.
		deviceStore = ServerMain.getLogStore();
		deviceApi = ServerMain.getDeviceManager();
		sessionService = ServerMain.getSessionManager();
		try
		{
			reload();
		}
		catch (ServiceException e)
		{
			// A load failure is only logged, so startup continues with an empty list.
			logger.warn("Failed to load preset pollings on startup", e);
		}
	}

	public synchronized void shutdown()
	{
		// The loop iterates a snapshot of the ids, because cancelPolling removes each entry from
		// states.
		for (Integer id : new ArrayList<Integer>(states.keySet()))
		{
			cancelPolling(id.intValue());
		}
		// Every state is cancelled before the pools stop, so no state is left marked active.
		scheduler.shutdownNow();
		executor.shutdown();
	}

	/*
	 * Public API
	 */

	public synchronized int size()
	{
		// This counts run states, not the cached entries in pollings.
		return states.size();
	}

	public synchronized PollingEntry[] getPollings()
	{
		// When the server is not self working, the list is reread from the store on every call. A
		// load failure then returns null rather than an empty array.
		if (!ServerMain.isSelfWorking())
		{
			try
			{
				reload();
			}
			catch (ServiceException e)
			{
				logger.warn("Failed to load preset pollings on startup", e);
				return null;
			}
		}
		return pollings.values().toArray(new PollingEntry[0]);
	}

	public synchronized PollingEntry getPolling(String id)
	{
		// Accepts plain decimal ids and the string form handled by Device.toIntId; anything else
		// gives null.
		Integer pollingId = toPollingId(id);
		if (pollingId == null)
		{
			return null;
		}
		return pollings.get(pollingId);
	}

	public synchronized void triggerByRxid(String rxid)
	{
		try
		{
			List<Integer> ids = new ArrayList<Integer>();
			if (rxid == null)
			{
				return;
			}
			rxid = rxid.trim();

			if (rxid.isEmpty())
			{
				return;
			}

			// Step one collects the ids of every stored preset that has an item whose rxid list
			// holds the trimmed rxid exactly.
			Device[] presetsWithRxid = deviceStore.getPresets();

			if (presetsWithRxid == null || presetsWithRxid.length == 0)
			{
				return;
			}
			//Build presetId set for this rxid
			Set<Integer> presetIds = new LinkedHashSet<Integer>();
			for (Device preset : presetsWithRxid)
			{
				if (preset == null || preset.getItems() == null)
				{
					continue;
				}
				for (PresetItem item : preset.getItems())
				{
					if (item == null || item.getRxids() == null)
					{
						continue;
					}
					for (String r : item.getRxids())
					{
						if (rxid.equals(r))
						{
							presetIds.add(preset.getIntId());
							break;
						}
					}
					// The inner break only leaves the rxid loop; this check also leaves the item
					// loop, so scanning moves on to the next preset.
					if (presetIds.contains(preset.getIntId()))
					{
						break;
					}
				}
			}
			if (presetIds.isEmpty())
			{
				return;
			}

			// Step two reads pollings from the store, not the cached map, and keeps each polling
			// that lists at least one matched preset.
			PollingEntry[] allPollings = deviceStore.getPollings();
			if (allPollings == null || allPollings.length == 0)
			{
				return;
			}

			//Match pollings by checking intersection
			Set<Integer> pollingIds = new LinkedHashSet<Integer>();
			outer:
			for (PollingEntry pe : allPollings)
			{
				if (pe == null || pe.getPresetList() == null)
				{
					continue;
				}
				for (Integer presetId : pe.getPresetList())
				{
					if (presetId != null && presetIds.contains(presetId))
					{
						pollingIds.add(pe.getPollingId());
						// One matching preset is enough, so the loop moves straight to the next
						// polling.
						continue outer;
					}
				}
			}
			ids.addAll(pollingIds);

			if (ids == null || ids.isEmpty())
			{
				return;
			}

			for (Integer id : ids)
			{
				if (id == null)
				{
					continue;
				}
				// Each match is started as a decimal string. For example, if preset 7 holds the
				// rxid and polling 3 lists 7, startPolling("3") runs. Ids missing from the cached
				// map are ignored there.
				startPolling(id + "");
			}
		}
		catch (Exception e)
		{
			// Any failure, including a ServiceException from startPolling, is rethrown unchecked
			// with its cause. Pollings started before the failure stay started.
			throw new RuntimeException(e);
		}
	}

	public synchronized HashMap<Integer, Boolean> getActiveStates()
	{
		HashMap<Integer, Boolean> res = new HashMap<Integer, Boolean>();
		for (PollingEntry p : pollings.values())
		{
			// Every cached polling gets an entry, which is false when it has no active state.
			res.put(p.getPollingId(), isRunning(p.getPollingId()));
		}
		return res;
	}

	public synchronized boolean isActive(String id)
	{
		Integer pollingId = toPollingId(id);
		return pollingId != null && isRunning(pollingId.intValue());
	}

	public synchronized PollingEntry addPolling(PollingEntry polling) throws ServiceException
	{
		// Only the entry the store returns is cached, keyed by its own id; a null result leaves
		// the cache unchanged.
		PollingEntry r = deviceStore.addPresetPolling(polling);
		if (r != null)
		{
			pollings.put(r.getPollingId(), r);
			if (r.getState() == 0)
			{
				onPollingAdded(r);
			}
		}
		return r;
	}

	public synchronized PollingEntry updatePolling(PollingEntry polling) throws ServiceException
	{
		if (polling == null)
		{
			return null;
		}
		int pollingId = polling.getPollingId();
		// Any running state is cancelled before saving. The entry is then saved and cached with
		// state 1, whatever state the caller passed, and runs with its new settings.
		if (isRunning(pollingId))
		{
			cancelPolling(pollingId);
		}
		polling.setState(1);
		PollingEntry r = deviceStore.modifyPresetPolling(polling);
		if (r != null)
		{
			// The state is set again on the returned object because that object is the one cached.
			r.setState(1);
			pollings.put(r.getPollingId(), r);
			schedulePolling(r);
		}
		return r;
	}

	public synchronized PollingEntry removePolling(String id)
	{
		Integer pollingId = toPollingId(id);
		if (pollingId == null)
		{
			return null;
		}
		// The run state is cancelled before deletion. A negative result from removePolling keeps
		// the cached entry and returns null.
		cancelPolling(pollingId.intValue());
		int r = deviceStore.removePolling(pollingId + "");
		if (r >= 0)
		{
			return pollings.remove(pollingId);
		}

		return null;

	}

	public synchronized PollingEntry stopPolling(String id) throws ServiceException
	{
		Integer pollingId = toPollingId(id);
		if (pollingId == null)
		{
			return null;
		}
		PollingEntry polling = pollings.get(pollingId);
		if (polling == null)
		{
			return null;
		}
		// The store is updated before the cache, so if updatePollingState throws, the cached state is
		// untouched.
		deviceStore.updatePollingState(pollingId.intValue(), 0);
		polling.setState(0);
		cancelPolling(pollingId.intValue());

		return polling;
	}

	public synchronized PollingEntry startPolling(String id) throws ServiceException
	{

		Integer pollingId = toPollingId(id);
		if (pollingId == null)
		{
			return null;
		}
		PollingEntry polling = pollings.get(pollingId);
		if (polling == null)
		{
			return null;
		}

		// Any existing run state is cancelled first; the entry is then marked state 1 in the store
		// and in the cache, and its run starts.
		cancelPolling(pollingId.intValue());
		deviceStore.updatePollingState(pollingId.intValue(), 1);
		polling.setState(1);
		schedulePolling(polling);

		return polling;
	}

	public synchronized void stopPollings(List<String> ids) throws ServiceException
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}
		for (String id : ids)
		{
			// Ids that don't parse are skipped. A ServiceException aborts the rest of the list,
			// and earlier ids stay changed.
			Integer pollingId = toPollingId(id);
			if (pollingId == null)
			{
				continue;
			}
			stopPolling(id);
		}
	}

	public synchronized void startPollings(List<String> ids) throws ServiceException
	{
		if (ids == null || ids.isEmpty())
		{
			return;
		}
		for (String id : ids)
		{
			// The same skipping and abort rules apply as in stopPollings.
			Integer pollingId = toPollingId(id);
			if (pollingId == null)
			{
				continue;
			}
			startPolling(id);
		}
	}

	public synchronized void reload() throws ServiceException
	{
		PollingEntry[] list = deviceStore.getPollings();
		pollings.clear();
		if (list != null)
		{
			for (PollingEntry polling : list)
			{
				// A duplicate id keeps its first position in the map but takes the later entry.
				pollings.put(polling.getPollingId(), polling);
			}
		}
		// Run states whose entry is gone or stopped are cancelled, so no state outlives its
		// entry; active entries keep running, or start when not running yet.
		for (Integer id : new ArrayList<Integer>(states.keySet()))
		{
			PollingEntry polling = pollings.get(id);
			if (polling == null || polling.getState() != 1)
			{
				cancelPolling(id.intValue());
			}
		}
		for (PollingEntry polling : pollings.values())
		{
			if (polling.getState() == 1 && !isRunning(polling.getPollingId()))
			{
				schedulePolling(polling);
			}
		}
	}

	/*
	 * Polling Execution
	 */

	private boolean isRunning(int pollingId)
	{
		// A missing state and an inactive state both count as not running.
		PollingState state = states.get(pollingId);
		return state != null && state.active;
	}

	private void onPollingAdded(PollingEntry polling)
	{
		//Do nothing.
	}

	// Runs the polling's presets one after another, one every interval seconds, from now on
	private void schedulePolling(PollingEntry polling)
	{
		PollingState state = new PollingState(polling);
		states.put(polling.getPollingId(), state);
		state.future = scheduler.scheduleAtFixedRate(new PollingTask(this, state, polling), 0,
				clampInterval(polling.getInterval()), TimeUnit.SECONDS);
	}

	private void cancelPolling(int pollingId)
	{
		// Removing the state first makes the id read as not running at once. Clearing active makes
		// a task that still holds this state return early, and cancel(false) lets a run already in
		// progress finish.
		PollingState state = states.remove(pollingId);
		if (state == null)
		{
			return;
		}
		state.active = false;
		ScheduledFuture<?> future = state.future;
		if (future != null)
		{
			future.cancel(false);
		}
	}

	final void executePreset(PollingState state, PollingEntry polling)
	{
		if (!state.active)
		{
			return;
		}
		final Integer presetId;
		// Pick the next preset in round-robin order
		synchronized (state)
		{
			if (state.presetIds.isEmpty())
			{
				return;
			}
			// The modulo absorbs a shrunken list. For example, with 3 presets and index 2, the
			// third preset is routed and 0 is stored, so the next run starts at the first.
			int index = state.index % state.presetIds.size();
			presetId = state.presetIds.get(index);
			state.index = (index + 1) % state.presetIds.size();
		}
		final String presetKey = Device.toIdString(presetId.intValue());
		// The session is resolved on the calling thread. If there is none, the round is skipped,
		// but the index has already advanced.
		String sessionId = getSessionId(polling);
		if (sessionId == null)
		{
			logger.warn("PresetPolling {} has no valid session", polling.getPollingId());
			return;
		}
		executor.submit(() ->
		{
			try
			{
				// The sender is named by the session id, with location 1 and FLAG_16. The result
				// is logged only when it isn't SUCCESS.
				DeviceProperties sender = new DeviceProperties();
				sender.setName(sessionId);
				sender.setLocationId(Integer.valueOf(1));
				sender.setFlags(DeviceManager.FLAG_16);
				ResultCode r = deviceApi.routePreset(sender, presetKey, null);
				if (r != ResultCode.SUCCESS)
				{
					logger.warn("PresetPolling {} execute preset {} failed: {}", polling.getPollingId(), presetKey, r);
				}
			}
			catch (Exception e)
			{
				logger.warn("PresetPolling " + polling.getPollingId() + " execute preset " + presetKey + " failed", e);
			}
		});
	}

	// Reuses the schedule login session, creating a new one when it is missing or no longer valid
	private synchronized String getSessionId(PollingEntry polling)
	{
		// Every polling shares one session, which is created again only when missing or reported
		// invalid.
		if (scheduleSession == null || !scheduleSession.isValid())
		{
			scheduleSession = sessionService.createLoginSession(SCHEDULE_USER, "SCHEDULE", "", 0);
		}
		User u = scheduleSession.getLoginUser();
		if (u != null)
		{
			// The login user's id is set to "1" on every call, whether the session is new or
			// reused.
			u.setId("1");
		}
		return scheduleSession.getId();
	}

	/*
	 * Helpers.
	 */

	private static int clampInterval(int interval)
	{
		// For example, 0 gives 5, 30 stays 30 and 5000 gives 999.
		if (interval < MIN_INTERVAL)
		{
			return MIN_INTERVAL;
		}
		return Math.min(interval, MAX_INTERVAL);
	}

	private Integer toPollingId(String id)
	{
		if (id == null)
		{
			return null;
		}
		id = id.trim();
		if (id.isEmpty())
		{
			return null;
		}
		try
		{
			// Decimal text is tried first. Only when parsing fails is Device.toIntId tried, and
			// any exception from it maps to null.
			return Integer.parseInt(id);
		}
		catch (NumberFormatException e)
		{
			try
			{
				return Device.toIntId(id);
			}
			catch (Exception e2)
			{
				return null;
			}
		}
	}
}
