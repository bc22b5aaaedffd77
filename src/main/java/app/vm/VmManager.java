/*
 * Keeps the in-memory table of entries of types 1, 3 and 4 in step with the settings store, and
 * tells sessions about each change. start fetches the server services, loads the table, registers
 * on the event bus and, when routing is active, starts the shared BaseConnection; later status
 * events restart or stop it. Each add, update or delete writes through the table and enqueues a
 * VmcnEvent whose code depends on the entry type and the operation. onEvent turns those codes into
 * poll tasks on the active receivers. Most public methods are synchronized on the manager, so
 * table changes made through them run one at a time.
 */
package app.vm;

import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.LastStatusEvent;
import app.event.VmcnEvent;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResourceStats;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.security.VmcnPermData;
import com.obterel.KX.manager.session.KxSessionManager;
import com.google.common.eventbus.Subscribe;

import app.user.User;
import encoding.TimedTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class VmManager 
{
	private static final Logger logger = Log.getLogger(VmManager.class);
	
	/**
	 * Protected because VmTable reads it to reach the store; it stays null until start runs, so
	 * every table call needs start first.
	 */
	protected BaseDataAccess settings;
	private EventManager eventBus;
	private DeviceManager deviceManager;
	private Authenticator2 permissionManager;
	private KxSessionManager sessionManager;

	/**
	 * Created with this manager as owner, so its store calls go through settings.
	 */
	private final VmTable vmTable = new VmTable(this);

	/**
	 * The services must be fetched before loadVms, because the table reaches the store through
	 * settings; registering after the load keeps event handlers from running against an empty
	 * table.
	 */
	public void start()
	{
		settings = ServerMain.getLogStore();
		eventBus = ServerMain.getMessageBus();
		deviceManager = ServerMain.getDeviceManager();
		sessionManager = ServerMain.getSessionManager();
		permissionManager = ServerMain.getAuthenticator();

		loadVms();
		eventBus.register(this);
		// BaseConnection runs only while routing is active; onEvent(LastStatusEvent) starts and
		// stops it on later changes.
		if (ServerMain.getServerGroup().isGroupActive())
			BaseConnection.getInstance().start();
	}

	public VmTable getVmTable()
	{
		return vmTable;
	}

	/**
	 * Store failures are only printed, so the manager keeps running with whatever the table
	 * already holds.
	 */
	private void loadVms()
	{
		try
		{
			vmTable.getAll();
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A change from status 1 to 2 reloads the table and starts the connection, and leaving status
	 * 2 for any other status stops it; every other transition, such as 2 to 2, does nothing.
	 */
	@Subscribe
	public void onEvent(LastStatusEvent event)
	{
		if (event.getLastStatus() == 1 && event.getCurrentStatus() == 2)
		{
			loadVms();
			BaseConnection.getInstance().start();
		}
		if (event.getLastStatus() == 2 && event.getCurrentStatus() != 2)
		{
			BaseConnection.getInstance().stop();
		}
	}

	/**
	 * Only entries of the given type are counted, and total is active plus offline. Three entries
	 * of that type with two powered on give 2, 1 and 3; an unknown type gives all zeros.
	 */
	public synchronized ResourceStats countByType(int type)
	{
		ResourceStats stats = new ResourceStats();
		stats.active = 0;
		stats.offline = 0;
		for (DeviceConfig vm : vmTable.values())
		{
			if (vm.getType() != type)
				continue;
			if (vm.isPowerOn())
				stats.active++;
			else
				stats.offline++;
		}
		stats.total = stats.active + stats.offline;
		return stats;
	}

	/**
	 * An unknown id and a failed lookup both give false, so callers cannot tell a missing entry
	 * from one that is off.
	 */
	public synchronized boolean isVmPoweredOn(String vmId)
	{
		try
		{
			DeviceConfig vm = (DeviceConfig) vmTable.getById(vmId);
			return vm != null && vm.isPowerOn();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * An id string that does not parse counts as 0. Passing "7" and "abc" moves every entry at
	 * location 7 to location 0, and each moved entry is written back through the table on its own.
	 */
	public void updateLocId(String oldLocIdStr, String newLocIdStr)
	{
		int oldLocId = 0;
		int newLocId = 0;
		try
		{
			oldLocId = Integer.parseInt(oldLocIdStr);
		}
		catch (Exception e)
		{
		}
		try
		{
			newLocId = Integer.parseInt(newLocIdStr);
		}
		catch (Exception e)
		{
		}
		for (DeviceConfig vm : vmTable.values())
		{
			if (vm.getLocID() == oldLocId)
			{
				vm.setLocID(newLocId);
				vmTable.updateVm(vm);
			}
		}
	}

	/**
	 * The limit applies only to types 1 and 4: when getAvailableSlots(2) reports zero, adding one
	 * fails with EXCEED_LIMIT_NOLICENSE. Type 3 entries are never limited here. The check runs
	 * before the manager lock is taken: getAvailableSlots holds the device manager's lock while it
	 * counts entries through getVmsByType, so checking under this lock could deadlock.
	 */
	public DeviceConfig addVm(String sessionId, DeviceConfig vm) throws ServiceException
	{
		if (deviceManager.getAvailableSlots(2) == 0 && (vm.getType() == 1 || vm.getType() == 4))
			throw new ServiceException(ResultCode.EXCEED_LIMIT_NOLICENSE);
		
		synchronized (this)
		{
		// Any id the caller set is always replaced with a fresh one generated for the type.
		vm.setId(DeviceConfig.generateId(vm.getType()));
		DeviceConfig added = (DeviceConfig) vmTable.addNew(vm);
		// Notification uses the item returned by addNew, with one event code per type; other types
		// are stored without an event.
		if (added.getType() == 1)
			eventBus.enqueueForSession(new VmcnEvent(12305, added), sessionId);
		else if (added.getType() == 3)
		{
			eventBus.enqueueForSession(new VmcnEvent(12337, added), sessionId);
			// Only type 3 changes mark BaseConnection as changed.
			BaseConnection.getInstance().setChanged(true);
		}
		else if (added.getType() == 4)
		{
			eventBus.enqueueForSession(new VmcnEvent(12353, added), sessionId);
		}
		return added;
		}
	}

	/**
	 * The old holder of the transmitter is cleared and saved before the incoming entry is written.
	 * If the stored copy of this same entry is the holder, it is cleared first and the replace
	 * below then writes the incoming link back, which sends two events.
	 */
	public synchronized DeviceConfig updateVm(String sessionId, DeviceConfig vm)
	{
		DeviceConfig previous = null;
		if (vm.getType() == 3)
		{
			// A transmitter can be linked to only one entry: unlink the previous owner
			String txId = vm.getLinkTxId();
			// An empty link id skips the search, so an entry with no transmitter never unlinks
			// another.
			if (txId.length() > 0)
				previous = findByLinkTxId(txId);
			if (previous != null)
			{
				previous.setLinkTxId("");
				DeviceConfig previousUpdated = (DeviceConfig) vmTable.replaceItem(previous);
				eventBus.enqueueForSession(new VmcnEvent(12339, previousUpdated), sessionId);
			}
		}
		DeviceConfig updated = (DeviceConfig) vmTable.replaceItem(vm);
		if (updated.getType() == 1)
			eventBus.enqueueForSession(new VmcnEvent(12307, updated), sessionId);
		else if (updated.getType() == 3)
		{
			eventBus.enqueueForSession(new VmcnEvent(12339, updated), sessionId);
			BaseConnection.getInstance().setChanged(true);
		}
		else if (updated.getType() == 4)
		{
			eventBus.enqueueForSession(new VmcnEvent(12355, updated), sessionId);
		}
		return updated;
	}

	/**
	 * Returns a duplicate, so a caller's edits reach the table only when passed to updateVm. An
	 * unknown id or a store error gives null.
	 */
	public synchronized DeviceConfig getVm(String vmId)
	{
		try
		{
			DeviceConfig vm = (DeviceConfig) vmTable.getById(vmId);
			return vm == null ? null : vm.duplicate();
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * takeById removes the entry and the event code is chosen by type. A ServiceException is
	 * rethrown as a ManagerException that keeps its code.
	 */
	private DeviceConfig deleteVm(String sessionId, String vmId) throws ManagerException
	{
		try
		{
			DeviceConfig vm = vmTable.takeById(vmId);
			if (vm.getType() == 1)
				eventBus.enqueueForSession(new VmcnEvent(12306, vm), sessionId);
			else if (vm.getType() == 3)
				eventBus.enqueueForSession(new VmcnEvent(12338, vm), sessionId);
			else if (vm.getType() == 4)
				eventBus.enqueueForSession(new VmcnEvent(12354, vm), sessionId);
			return vm;
		}
		catch (ServiceException e)
		{
			throw new ManagerException(e.getResultCode(), "Delete VM failed. " + e.getMessage());
		}
	}

	/**
	 * vmIds is comma-separated, so "a,b" deletes a and then b. Ids that are missing or fail to
	 * look up are skipped. A failing delete throws at that id and leaves the earlier ones deleted;
	 * otherwise the result is always SUCCESS.
	 */
	public synchronized ResultCode deleteVms(String sessionId, String vmIds) throws ManagerException
	{
		for (String vmId : vmIds.split(","))
		{
			DeviceConfig vm = null;
			try
			{
				vm = (DeviceConfig) vmTable.getById(vmId);
			}
			catch (ServiceException e)
			{
				e.printStackTrace();
				continue;
			}
			if (vm != null)
				deleteVm(sessionId, vmId);
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * A null snapshot passes through as null, and no match gives an empty array; sessionId is not
	 * used.
	 */
	public synchronized DeviceConfig[] getVmsByType(String sessionId, int type) throws ServiceException
	{
		DeviceConfig[] all = (DeviceConfig[]) vmTable.ensureLoaded();
		if (all == null)
			return null;
		List<DeviceConfig> list = new ArrayList<DeviceConfig>();
		for (DeviceConfig vm : all)
		{
			if (vm.getType() == type)
				list.add(vm);
		}
		return list.toArray(new DeviceConfig[0]);
	}

	/**
	 * Returns an empty string, not null, when no entry links the transmitter.
	 */
	public synchronized String getVmId(String txId)
	{
		DeviceConfig vm = findByLinkTxId(txId);
		return vm == null ? "" : vm.getId();
	}

	/**
	 * Returns the first match in snapshot order, and store errors read as no match. The method
	 * takes no lock itself; every caller shown here holds the manager lock.
	 */
	private DeviceConfig findByLinkTxId(String txId)
	{
		try
		{
			DeviceConfig[] all = (DeviceConfig[]) vmTable.ensureLoaded();
			if (all == null)
				return null;
			for (DeviceConfig vm : all)
			{
				if (vm.getLinkTxId().equals(txId))
					return vm;
			}
			return null;
		}
		catch (ServiceException e)
		{
			return null;
		}
	}

	/**
	 * The holder search runs before the key check, but nothing changes unless key is linkTxID in
	 * any case. The old holder is cleared first so that at most one entry keeps txId. If vmId is
	 * itself the old holder, its link is cleared and then set again. Both events go to an empty
	 * session id.
	 */
	public synchronized void updateLinkTxId(String vmId, String key, String txId)
	{
		DeviceConfig previous = findByLinkTxId(txId);
		try
		{
			if (!key.equalsIgnoreCase("linkTxID"))
				return;
			if (previous != null)
			{
				previous.setLinkTxId("");
				DeviceConfig previousUpdated = (DeviceConfig) vmTable.replaceItem(previous);
				eventBus.enqueueForSession(new VmcnEvent(12339, previousUpdated), "");
			}
			DeviceConfig vm = (DeviceConfig) vmTable.getById(vmId);
			if (vm == null)
				return;
			vm.setLinkTxId(txId);
			DeviceConfig vmUpdated = (DeviceConfig) vmTable.replaceItem(vm);
			eventBus.enqueueForSession(new VmcnEvent(12339, vmUpdated), "");
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Links are cleared on the snapshot entries directly, with no replaceItem and no event, and
	 * store errors are ignored.
	 */
	public synchronized void clearLinkTxId(String txId)
	{
		try
		{
			DeviceConfig[] all = (DeviceConfig[]) vmTable.ensureLoaded();
			if (all == null)
				return;
			for (DeviceConfig vm : all)
			{
				if (vm.getLinkTxId().equals(txId))
					vm.setLinkTxId("");
			}
		}
		catch (ServiceException e)
		{
		}
	}

	/**
	 * Adds ten type 1 and ten type 3 sample entries through addVm with an empty session. Address
	 * suffixes are padded to two digits, so id 3 gives 03 and id 10 gives 10. Each failure is
	 * printed and the loop goes on.
	 */
	public void addTestVms()
	{
		int id;

		String ip_prifix = "192.168." + 1 + ".";
		for (id = 1; id <= 10; id++)
		{
			String vm_id = DeviceConfig.generateId(1);
			String seq = "";
			if (id < 10)
				seq = "0" + id;
			else
				seq = "" + id;
			DeviceConfig vm = new DeviceConfig(vm_id, "VM" + id, "This is VM" + id, 1, (byte) 0, ip_prifix + seq, 3389,
					0, 3, "{\"VideoWidth\":1920,\"VideoHeight\":1080}", "", "", 0, "");
			try
			{
				addVm("", vm);
				System.err.println(" Test VM added: " + ip_prifix + seq + " id:" + vm.getId() + " Width:"
						+ vm.getVideoWidth() + " Height:" + vm.getVideoHeight());
			}
			catch (ManagerException e)
			{
				System.err.println(" Test VM add  Failed: " + ip_prifix + seq + "  " + e.toString());
			}
		}

		ip_prifix = "192.168." + 2 + ".";
		for (id = 1; id <= 10; id++)
		{
			String cn_id = DeviceConfig.generateId(3);
			String seq = "";
			if (id < 10)
				seq = "0" + id;
			else
				seq = "" + id;
			DeviceConfig cn = new DeviceConfig(cn_id, "CN" + id, "This is CN" + id, 3, (byte) 0, ip_prifix + seq, 443,
					3389, 4, "", "", "", 0, "");
			try
			{
				addVm("", cn);
				System.err.println(" Test CN added: " + ip_prifix + seq + " id:" + cn.getId());
			}
			catch (ManagerException e)
			{
				System.err.println(" Test CN add  Failed: " + ip_prifix + seq + "  " + e.toString());
			}
		}
	}

	/**
	 * Builds the list a session may see. It first adds one entry for each bound transmitter whose
	 * model supports it, then adds table entries filtered by permission. Admins keep the starting
	 * Perm built from 0x1f on every entry. rx and folderId are not used.
	 */
	private synchronized DeviceConfig[] getVmsForSession(RxDevice rx, String sessionId, int type, String folderId)
	{
		User user = sessionManager.getLoginUserBySessionId(sessionId);
		// With no logged-in user the result is null, not an empty array.
		if (user == null)
		{
			logger.debug("Cannot find login user in sessionid {}", sessionId);
			return null;
		}
		try
		{
			// When this mode is off, type 3 entries whose transmitter is not found are dropped.
			// When it is on, they stay and keep an empty transmitter name.
			String cnAutoDetectFlag = ServerMain.getDatabaseService().isCNDirectConnectModeEnabled() ? "1" : "0";
			List<DeviceConfig> list = new ArrayList<DeviceConfig>();
			// Bound transmitters whose model supports it are listed as entries of their own
			DeviceTarget[] pcs = deviceManager.getPcsAndSync(sessionId);
			if (pcs != null && pcs.length > 0)
			{
				for (DeviceTarget pc : pcs)
				{
					if (!pc.isBound())
						continue;

					TransmitterDevice tx = deviceManager.findTransmitter(pc.getId());
					if ((tx == null) || (!(tx.getDeviceModel().supportsCn())))
						continue;

					DeviceConfig vm = vmFromDevice(tx);
					list.add(vm);
				}
			}

			TargetPermData tg_perm = null;
			VmcnPermData cn_perm = null;
			DeviceConfig[] all = (DeviceConfig[]) vmTable.ensureLoaded();
			Perm perm = new Perm((byte)0x1f);
			
			// Permission data is fetched only for non-admins; for admins tg_perm and cn_perm stay
			// null and are never read.
			if (!user.isAdmin())
			{
				tg_perm = permissionManager.getTargetPerm(user.getId()); 
				cn_perm = permissionManager.getVmcnPerm(user.getId()); 
			}

			for (int i = 0; i < all.length; i++)
			{
				DeviceConfig vm = all[i];
				Perm link_tg_perm = null;
				Perm eff_perm = perm;
				if (vm.getType() == 3)
				{
					// A linked entry takes the user's permission on its transmitter
					vm.setTxName("");
					String txId = vm.getLinkTxId();
					TransmitterDevice tx = null;
					if (txId.length() != 0)
					{
						tx = deviceManager.findTransmitter(vm.getLinkTxId());
						// For a non-admin, a transmitter with no permission record hides the
						// entry. A link whose transmitter is not found keeps the starting Perm.
						if (tx != null && !user.isAdmin())
						{
							if (tg_perm != null)
								link_tg_perm = tg_perm.getPerm(tx.getId());
							if (link_tg_perm == null)
								continue;
							
							eff_perm = new Perm(link_tg_perm.getValue());
						}
					}
					if (eff_perm.isEmpty())
					{
						continue;
					}

					if (cnAutoDetectFlag.equals("0"))
					{
						if (tx == null)
							continue;
						vm.setTxName(tx.getName());
					}
					else if (tx != null)
						vm.setTxName(tx.getName());
				}
				else if (vm.getType() == 4)
				{
					// Type 4 entries are left out entirely when the requested type is 0.
					if (type == 0) {
						continue;
					}
					Perm cn_perm_ref = null;
					if (!user.isAdmin())
					{
						if (cn_perm != null)
							cn_perm_ref = cn_perm.getPermission(vm.getId());
						if (cn_perm_ref == null)
							continue;
						// The entry builds the non-admin's Perm from their record value; an entry
						// with no record is hidden.
						eff_perm = vm.buildPermission(cn_perm_ref.getValue());
					}
					if (eff_perm.isEmpty())
					{
						continue;
					}
				}
				// The active Perm is written onto the entry itself. Entries of other types, such
				// as 1, reach this line with the starting Perm unchanged.
				vm.setActivePerm(eff_perm.getValue());
				list.add(vm);
			}
			DeviceConfig[] result = list.toArray(new DeviceConfig[0]);
			// The visible list is sent to the connection pool with sync true for the session's
			// user before it is returned.
			pushVmsToSecurity(sessionId, result, true);
			return result;
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The type 3 entry's id comes from toLinkId on the transmitter id, and its link is set back to
	 * that id. The entry is not added to the table.
	 */
	public DeviceConfig vmFromDevice(TransmitterDevice tx)
	{
		String vm_id = DeviceConfig.toLinkId(tx.getId());
		String cp_ip = tx.getCP_ip_4();
		DeviceConfig vm = new DeviceConfig(vm_id, tx.getName(), tx.getDescription(), 3, (byte) 2, cp_ip,
				tx.getCP_SrvP_Prog(), tx.getCP_SrvP_https(), 5, "", "", "", 1, "");
		vm.setLinkTxId(tx.getId());
		return vm;
	}

	/**
	 * A null session sends a null user id to the pool.
	 */
	private void pushVmsToSecurity(String sessionId, DeviceConfig[] vms, boolean sync)
	{
		String userId = null;
		if (sessionId != null) 
		{ 
			userId = sessionManager.getUserIdBySessionId(sessionId); 
		} 
		ServerMain.getFavoriteSorter().markFavoriteItems(vms, userId, sync); 
	}

	/**
	 * A clientId that is not a receiver is looked up as a transmitter, and that transmitter's
	 * BiTReceiver is used instead.
	 */
	public DeviceConfig[] getVmsForUser(String clientId, String sessionId, int type, String folderId)
	{
		RxDevice rx = null;
		if (clientId != null)
		{
			rx = deviceManager.getReceiver(clientId);
			TransmitterDevice tx = (rx == null) ? deviceManager.getTransmitter(clientId) : null;
			if (tx != null)
				rx = tx.getBiTReceiver();
		}
		return getVmsForSession(rx, sessionId, type, folderId);
	}

	@Subscribe
	public void onEvent(VmcnEvent event)
	{
		// Any add, delete or update of an entry schedules a poll on every active receiver
		if (event.getEventType() == 12305 || event.getEventType() == 12306 || event.getEventType() == 12307
				|| event.getEventType() == 12337 || event.getEventType() == 12338 || event.getEventType() == 12339
				|| event.getEventType() == 12353 || event.getEventType() == 12354 || event.getEventType() == 12355)
		{
			RxDevice[] all = deviceManager.getActiveReceivers();
			for (int i = 0; i < all.length; i++)
			{
				RxDevice rx = all[i];
				if (rx == null)
					continue;
				// Locking on TimedTask.class makes the check and the start one step, so events
				// arriving together start at most one poll task per receiver.
				synchronized (TimedTask.class)
				{
					if (!TimedTask.hasTask(rx, VmPollTask.class))
						new VmPollTask(rx).start();
				}
			}
		}
	}

	/**
	 * statusMap maps entry ids to fields. A missing status reads as 0 and a missing modelname as
	 * empty, so a child map holding only status 1 still changes an entry that has a model name,
	 * because the name is cleared. Unknown ids are skipped, and a failure on one id does not stop
	 * the rest.
	 */
	public synchronized void updatePowerStatus(HashMap<String, HashMap<String, Object>> statusMap)
	{
		for (String objectId : statusMap.keySet())
		{
			try
			{
				DeviceConfig vm = (DeviceConfig) vmTable.getById(objectId);
				if (vm == null)
				{
					continue;
				}
				int status = 0;
				String modelName = vm.getModelName();
				String newModelName = "";
				HashMap<String, Object> statusMapChild = statusMap.get(objectId);
				if (!statusMapChild.isEmpty())
				{
					if (statusMapChild.containsKey("status"))
					{
						status = (Integer) statusMapChild.get("status");
					}
					if (statusMapChild.containsKey("modelname"))
					{
						newModelName = (String) statusMapChild.get("modelname");
					}
				}
				// The status is compared with isPowerOn read as 1 or 0, so any other status value
				// always counts as a change.
				boolean updated = status != (vm.isPowerOn() ? 1 : 0) || !newModelName.equals(modelName);
				if (updated)
				{
					String oldModelName = vm.getModelName();
					int oldStatus = vm.getStatus();
					System.err.printf("status: %d ==> %d, model name: %s ==> %s%n", oldStatus, status, oldModelName,
							newModelName);
					vm.setPowerStatus(status);
					vm.setModelName(newModelName);
					// The entry from getById is changed in place with no replaceItem. The event
					// carries no session and is enqueued unlogged.
					eventBus.enqueueUnlogged(new VmcnEvent(12339, vm));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null for an unknown id; sessionId is not used.
	 */
	public synchronized FullPermissions getVmPermission(String sessionId, String vmId) throws ServiceException
	{
		DeviceConfig vm = (DeviceConfig) vmTable.getById(vmId);
		if (vm == null)
			return null;
		return new FullPermissions(vm, permissionManager.findRecordById(vmId));
	}

	public synchronized FullPermissions[] getVmPermissions(String sessionId) throws ServiceException
	{
		DeviceConfig[] all = (DeviceConfig[]) vmTable.ensureLoaded();
		// There is one slot per entry, but only type 4 entries fill slots, from the start; the
		// remaining slots stay null, so callers must skip nulls.
		FullPermissions[] result = new FullPermissions[all.length];
		int i = 0;
		for (DeviceConfig vm : all)
		{
			if (vm.getType() == 4)
				result[i++] = new FullPermissions(vm, permissionManager.findRecordById(vm.getId()));
		}
		return result;
	}

	/**
	 * Only existing type 4 entries are touched. A perm of -1 leaves the entry's own perm as it is,
	 * but the permission record is still stored. Store errors are printed per item, and the result
	 * is always SUCCESS.
	 */
	public ResultCode updatePermissions(String sessionId, FullPermissions[] items)
	{
		for (FullPermissions item : items)
		{
			try
			{
				DeviceConfig vm = (DeviceConfig) vmTable.getById(item.getId());
				if (vm == null || vm.getType() != 4)
					continue;
				byte perm = item.getPerm();
				if (perm != (byte) -1)
				{
					vm.setPerm(perm);
					DeviceConfig vmUpdated = (DeviceConfig) vmTable.replaceItem(vm);
					eventBus.enqueueForSession(new VmcnEvent(12355, vmUpdated), sessionId);
				}
				permissionManager.storeRecord(vm.getId(), new PermissionRecord(item));
			}
			catch (ServiceException e)
			{
				e.printStackTrace();
			}
		}
		return ResultCode.SUCCESS;
	}

	public List<HashMap<String, String>> getVmLinks(String vmId)
	{
		return new ArrayList<>();
	}

	public void setVmLinks(String vmId, List<HashMap<String, String>> links)
	{
	}
}
