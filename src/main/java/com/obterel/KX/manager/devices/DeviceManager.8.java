/*
 * Keeps the in-memory inventory of transmitters, receivers, targets, video-wall presets and
 * accounts, and serves status counts, account edits, EDID settings, device replacement and
 * per-device link and DI updates against it. Counts combine each device's power state with
 * sessions looked up in the connection manager. Removing an account moves every device and preset
 * to the current account under a lock before the account record is deleted. Replacing a device
 * validates both ids, copies settings and properties, rewrites presets, groups and permissions,
 * and posts a result event to the caller's session. Per-device background tasks are looked up and
 * started under one shared lock.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.DeviceCounts2;
import com.obterel.KX.manager.main.MenuActions;
import com.obterel.KX.manager.main.ProfileStats;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.session.ConnectionManager;
import com.google.common.eventbus.Subscribe;
import app.daemon.TargetRedundancy;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.GlobalStateEvent;
import app.event.ResultEvent;
import app.event.WarningEvent;
import app.manager.facade.QueryParams;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import app.layout.DisplayTarget;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import preset.polling.PresetPollingManager;
import preview.LicenseManager;
import preview.Preview;
import app.scheduler.Schedule;
import app.scheduler.ScheduleManager;

public class DeviceManager 
{
	static final Logger logger = Log.getLogger((DeviceManager.class));
	
	public static int state = 0;
	
	public static final Byte FLAG_1 = (byte)1;
	public static final Byte FLAG_16 = (byte)16;
	public static final Byte FLAG_17 = (byte)17;
	public static final Byte FLAG_18 = (byte)18;
	public static final Byte FLAG_32 = (byte)32;

	public static final String DEFAULT_ID = "0000000000000000";
	
	public static final int BIT_8 = 8;
	public static final int BIT_2 = 2;
	public static final int BIT_32 = 32;
	public static final int BIT_128 = 128;
	public static final int BIT_256 = 256;
	public static final int BIT_512 = 512;
	public static final int MASK_12 = 12;
	public static final int MASK_48 = 48;
	public static final int MASK_768 = 768;
	
	public static final int MASK_NEG16 = -16;
	public static final int MASK_15 = 15;
	
	public static final String DEFAULT_CODE = "11112222";
	public static final int DEFAULT_MODE = 2;
	
	public static final int  CHANNEL_BASE = 5;
	public static final int  CHANNEL_LIMIT = 6;

	public static final int ERR_FIRST = Integer.MAX_VALUE - 4;
	public static final int ERR_SECOND = Integer.MAX_VALUE - 2;
	public static final int ERR_THIRD = Integer.MAX_VALUE - 6;

	/**
	 * Each list is built with this manager as its back-reference, so the lists can call back into
	 * it.
	 */
	final TransmitterList transmitters = new TransmitterList(this);
	private final ReceiverList receivers = new ReceiverList(this);
	final TargetList targets = new TargetList(this);
	private final DeviceList2 videoWalls = new DeviceList2(this);
	
	private final AccountList accounts = new AccountList(this);
	/**
	 * Devices in this map are what the count methods report as unmanaged: receivers in
	 * countReceiverStatus, everything else in countVideoStatus.
	 */
	private final ConcurrentHashMap<String, DeviceBase2> devicesById = new ConcurrentHashMap<>();
	
	private Authenticator2 permissions;
	private PresetPollingManager layoutService;
	private ConnectionManager sessionManager2;
	private ScheduleManager deviceStore;
	private LicenseManager previewService;
	BaseDataAccess alarmFileSaver;
	
	/**
	 * Starts as null; getCurrentAccountId, getAccountName and saveAccount all read it, so it must
	 * be set before those calls.
	 */
	private Account currentAccount = null;
	/**
	 * Held only while saveAccount moves devices off a removed account.
	 */
	private Object locationLock = new Object();
	EventManager eventBus;

	/**
	 * Each managed receiver lands in exactly one bucket: powered off counts as offline, powered on
	 * with a receiver session as active, otherwise standby. For example, three receivers (one off,
	 * one in session, one idle) give 1/1/1.
	 */
	public DeviceCounts2 countReceiverStatus()
	{
		DeviceCounts2 counts = new DeviceCounts2();
		counts.active = 0;
		counts.offline= 0;
		counts.standby = 0;
		counts.unmanaged = 0;
		
		for ( RxDevice rx : receivers.values())
		{
			if ( ! rx.isPowerOn())
				counts.offline ++ ;
			else if ( sessionManager2.findReceiverSession(rx.getId()) != null)
				counts.active ++;
			else
				counts.standby ++;
		}
		
		// Unmanaged is a separate tally taken from devicesById, so it adds to, rather than splits,
		// the managed buckets.
		for ( DeviceBase2 temp : devicesById.values()) {
			if (temp.isReceiver())
				counts.unmanaged ++;
		}
		
		return counts;
	}
	
	/**
	 * Same bucketing as countReceiverStatus, but over transmitters and transmitter sessions; every
	 * non-receiver in devicesById counts as unmanaged.
	 */
	public DeviceCounts2 countVideoStatus()
	{
		DeviceCounts2 counts = new DeviceCounts2();
		counts.active = 0;
		counts.offline= 0;
		counts.standby = 0;
		counts.unmanaged = 0;
		
		for ( TransmitterDevice rx : transmitters.values())
		{
			if ( ! rx.isPowerOn())
				counts.offline ++ ;
			else if ( sessionManager2.findTransmitterSession(rx.getId()) != null)
				counts.active ++;
			else
				counts.standby ++;
		}
		
		for ( DeviceBase2 temp : devicesById.values()) {
			if (! temp.isReceiver())
				counts.unmanaged ++;
		}
		
		return counts;
	}

	public ProfileStats getSchedulerStatus()
	{
		ProfileStats stats = new ProfileStats();
		// Only video-wall items matching count(1) are reported as the total.
		stats.total = videoWalls.count(1);
		stats.scheduleNum = deviceStore.getScheduleCount(); 
		stats.activePolling = layoutService.getActivePollingCount();

		Schedule latest = null;
		// The next schedule is fetched only when at least one exists; otherwise the next-trigger
		// fields are left unset.
		if (stats.scheduleNum > 0)
			latest = deviceStore.getNextSchedule();
		
		if ( latest != null)
		{
			stats.nextTriggerTime = latest.getNextTrigger();
			stats.nextProfileName = latest.getPresetName();
			// nextProfileId takes the first preset id, and stays unset when the array is null or
			// empty.
			if ((latest.PresetIds != null) && (latest.PresetIds.length > 0 ))
				stats.nextProfileId = latest.PresetIds[0];
		}
		
		return stats;
	}
	
	/**
	 * spec is either a bare transmitter id or "id:channel". For example, "tx7:2" previews tx7 on
	 * channel 2, and "tx7" uses channel 1. A non-numeric channel throws NumberFormatException, and
	 * returns null when the transmitter is unknown or powered off.
	 */
	public Preview getPreview(String owner, long taskId, long ctxId, String spec) 
	{
		String[] parts = spec.split(":");
		String videoId = spec;
		int ch = 1;
		
		if (parts.length > 1)
		{
			videoId = parts[0];
			ch = Integer.parseInt(parts[1]);
		}
		
		TransmitterDevice tx = findTransmitter(videoId);
		if (tx != null && tx.isPowerOn())
			return previewService.startPreview(tx, taskId, ctxId, owner, ch);
		
		return null;
	}
	
	/**
	 * Three cases. An empty name removes the account. A non-empty name with a known id renames and
	 * saves it. Otherwise a new account is created with an empty id. On removal the removed object
	 * (or null if the id was unknown) is returned.
	 */
	public Account saveAccount(String owner, String id, String name) throws ServiceException 
	{
		Account a = Support.StringUtil.isEmpty(id) ? null : 
										(Account)this.accounts.getById(id);
		
		// an empty name removes the account and moves its devices to the current account
		if ( Support.StringUtil.isEmpty(name))
		{
			// Relocation runs even if no account with this id exists, so any device still pointing
			// at the id is moved to the current account.
			synchronized ( locationLock)
			{
				String targetId = this.currentAccount.getId();

				for ( RxDevice rx : receivers.values())
				{
					String location = rx.getLocationId();
					if ( location != null && location.equals(id))
					{
						rx.setLocationId(targetId);
						receivers.persist(rx);
					}
				}
				
				for ( TransmitterDevice tx : transmitters.values())
				{
					String location = tx.getLocationId();
					if ( location != null && location.equals(id))
					{
						tx.setLocationId(targetId);
						transmitters.persist(tx);
					}
				}
				
				for ( DeviceTarget tg : targets.values())
				{
					String location = tg.getLocationId();
					if ( location != null && location.equals(id))
					{
						tg.setLocationId(targetId);
						targets.update(tg);
					}
				}
				
				for ( DeviceList2Item wall : videoWalls.values())
				{
					String location = wall.getLocationId();
					if ( location != null && location.equals(id))
					{
						wall.setLocationId(targetId);
						videoWalls.persist(wall);
					}
				}
				
				// Both ServerMain location structures are repointed inside the same lock, so they
				// match the device records saved above.
				ServerMain.getLocationIndex().reassignLocation(id, targetId);
				ServerMain.getLocationCache().reassignLocation(id, targetId);
			}

			// The account is deleted only after everything that referenced it has been moved.
			if ( a != null)
				this.accounts.removeById(id);
		}
		else if ( a != null)
		{
			a.setName(name);
			a = (Account)this.accounts.saveChanges(a);
		}
		else
		{
			a = (Account)this.accounts.addNew( new Account("",name,""));
		}
		
		return a;
	}
	
	public Account[] getAccounts(String owner) throws ServiceException
	{
		return (Account[])this.accounts.ensureLoaded();
	}
	
	public Account getAccountById(String caller, String id)
	{
		return (Account)this.accounts.getById(id);
	}
	
	public Account findAccountByName(String caller, String name)
	{
		return this.accounts.findByName( name );
	}
	
	public Account addAccount(String caller, Account a) throws ServiceException
	{
		return (Account)this.accounts.addNew(a);
	}
	
	public Account getCurrentAccount()
	{
		return this.currentAccount;
	}
	
	/**
	 * Falls back to 1 when the current id is not numeric or currentAccount is null; the catch
	 * covers both. For example, id "3" gives 3 and "abc" gives 1.
	 */
	public int getCurrentAccountId()
	{
		int acctId = 1;
		try
		{
			acctId = Integer.valueOf(this.currentAccount.getId());
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
		
		return acctId;
	}
	
	/**
	 * Returns the current account's name when id is empty, unknown, or the lookup throws.
	 */
	public String getAccountName( String id)
	{
		if (! Support.StringUtil.isEmpty(id))
		{
			try {
				Account acc = (Account)this.accounts.getById(id);
				if ( acc != null)
					return acc.getName();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		
		return this.currentAccount.getName();
	}
	
	/**
	 * Find-or-create by name: an unknown name adds a new account. Returns null for an empty name,
	 * a failed insert or a ServiceException.
	 */
	public String getAccountId( String name)
	{
		if (! Support.StringUtil.isEmpty(name))
		{
			try {
				Account acc = findAccountByName(null,name);
				if ( acc == null)
					acc = addAccount(null, new Account("", name, ""));
				if ( acc == null)
					return null;
				return acc.getId();
			} catch (ServiceException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Subscriber method for the event bus; only events with bit 0x400 set in the changed mask
	 * schedule a StateChangeTask.
	 */
	@Subscribe 
	public void onEvent(GlobalStateEvent event)
	{
		if ((event.getChanged() & 0x400) != 0 )
			dispatchTask(new StateChangeTask(this));
	}
	
	public String[] getDeviceIds()
	{	
		RxDevice[] clients = findLoginRequiredClients();
		String[] ids = new String[clients.length];
		int i = 0;
		for ( RxDevice rx : clients) {
			ids[i++] = rx.getId();
		}
		
		return ids;
	}
	
	/**
	 * ids is the complete set of receivers that should require login. Listed receivers not yet
	 * requiring it get loginRequired=1; unlisted receivers that currently require it get 0;
	 * unknown ids are skipped. Example: A(on), B(off), C(on) with ids [A,B] sets B to 1 and C to
	 * 0, leaving A untouched. A null array changes nothing, while an empty array clears every
	 * receiver.
	 */
	public void setLoginRequired2(String[] ids, String owner)
	{
		if ( ids == null)
			return;
		
		Set<RxDevice> clients = new HashSet<RxDevice>();
		Set<RxDevice> others = new HashSet<RxDevice>(receivers.values());
		
		for ( String id : ids)
		{
			RxDevice rx = getReceiver(id);
			if ( rx != null)
			{
				if ( ! rx.isLoginRequired())
					clients.add(rx);
				
				others.remove(rx);
			}
		}
		
		if ( clients.size() > 0)
		{
			QueryParams attrs = new QueryParams();
			attrs.put("loginRequired","1");
			applyQueryParams(clients.toArray(new RxDevice[0]), attrs, owner);
		}
		
		// Drops unlisted receivers that already have login off, so only real changes are sent.
		Iterator<RxDevice> itor = others.iterator();
		while ( itor.hasNext() )
		{
			if (! itor.next().isLoginRequired())
				itor.remove();
		}

		if ( others.size() > 0)
		{
			QueryParams attrs = new QueryParams();
			attrs.put("loginRequired","0");
			applyQueryParams(others.toArray(new RxDevice[0]), attrs, owner);
		}
	}
	
	/**
	 * Fills dict with every loaded transmitter's EDID and returns the value shared by powered-on
	 * transmitters: -1 if none is on, the common value if all agree, 0 if they differ. Example: on
	 * values 5,5 give 5, and 5,7 give 0. After a ServiceException, dict may be partial.
	 */
	public int loadEdids( HashMap<String,Integer> dict)
	{
		int edid = -1;
		try
		{
			dict.clear();
			TransmitterDevice[] devices = (TransmitterDevice[])transmitters.ensureLoaded();
			if ( devices != null)
			{
				for ( TransmitterDevice tx : devices)
				{
					if ( tx != null)
					{
						int v = tx.getEdid();
						dict.put(tx.getId(), v);
						// Once the result is 0 it stays 0, so later transmitters are no longer
						// compared.
						if (( edid != 0) && tx.isPowerOn())
						{
							if ( edid == -1)
								edid = v;
							else if ( edid != v)
								edid = 0;
						}
					}
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		
		return edid;
	}
	
	/**
	 * Only records edid in dict for transmitters whose matchesProperty check is positive; nothing
	 * is sent to devices here. Any exception ends the loop, leaving dict partly updated.
	 */
	public void setEdidForAll( HashMap<String,Integer> dict, int edid)
	{
		try
		{			
			for ( TransmitterDevice tx : (TransmitterDevice[])transmitters.ensureLoaded())
			{
				if ( tx != null)
				{
					if ( tx.matchesProperty("Edid",edid) > 0)
						dict.put(tx.getId(), edid);
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Same as loadEdids, but stores values as decimal strings; the return is still the int
	 * summary.
	 */
	public int loadEdidStrings( Map<String,String> dict)
	{
		int edid = -1;
		try
		{
			dict.clear();
			TransmitterDevice[] devices = (TransmitterDevice[])transmitters.ensureLoaded();
			if ( devices != null)
			{
				for ( TransmitterDevice tx : devices)
				{
					if ( tx != null)
					{
						int v = tx.getEdid();
						String s = Integer.toString(v);
						dict.put(tx.getId(), s);
						if (( edid != 0) && tx.isPowerOn())
						{
							if ( edid == -1)
								edid = v;
							else if ( edid != v)
								edid = 0;
						}
					}
				}
			}
		}
		catch (ServiceException e)
		{
			e.printStackTrace();
		}
		
		return edid;
	}
	
	/**
	 * Sends an "edid" attribute only to known, powered-on transmitters that accept the value and
	 * do not already have it, so repeated calls with the same map send nothing new.
	 */
	public void applyEdids( HashMap<String,Integer> dict, String caller)
	{
		if ( dict == null || dict.size() == 0)
			return;
		
		for ( Map.Entry<String, Integer> entry : dict.entrySet()) {
			String id = entry.getKey();
			int edid = entry.getValue().intValue();
			if ( id == null)
				continue;
				
			TransmitterDevice tx = findTransmitter(id);
			if ( tx != null && tx.isPowerOn() &&
				 tx.matchesProperty("Edid", edid) > 0 && 
				 tx.getEdid() != edid)
			{
				QueryParams attrs = new QueryParams();
				attrs.put("edid", Integer.toString(edid));
				applyTransmitterAttributes(tx, attrs);
			}
		}
	}
	
	public ResultCode applyMenuActions(String caller, MenuActions menu)
	{
		// A missing openWizard entry counts as disabled.
		boolean openWizard = false;
		if (menu.openWizard != null)
			openWizard = menu.openWizard.enabled;
		ServerMain.getWizardSettings().setOpenWizard(caller, openWizard);
		
		if (menu.addDevices != null)
		{}
		
		if (menu.removeDevices != null)
		{}
		
		return ResultCode.SUCCESS;
	}

	/**
	 * Returns SUCCESS only after both devices are found, the new one is powered on and both are
	 * the same kind. Failures post event 305 and successes post 304 to the caller's session.
	 */
	public ResultCode replaceDevice( String caller, String oldDeviceId, String newDeviceId)
	{
		ResultCode rc = ResultCode.SUCCESS;
		DeviceBase2 oldDevice = null, newDevice = null;
		
		// Before the failure event is built, a null old id is replaced by ""; otherwise the new id
		// is. If both are null, only oldDeviceId becomes "".
		if ( oldDeviceId == null || newDeviceId == null)
		{
			if ( oldDeviceId == null)
				oldDeviceId = "";
			else
				newDeviceId = "";
			
			rc = ResultCode.PARAMETERS_ERROR;
		}
		else if ( oldDeviceId.equals(newDeviceId))
			rc = ResultCode.NOTHING_TO_DO;
		else
		{
			oldDevice = getDeviceById(oldDeviceId);
			if ( oldDevice == null)
				rc = ResultCode.DEVICE_NOT_FOUND;
			else
			{
				newDevice = getDeviceById(newDeviceId);
				if ( newDevice == null)
					rc = ResultCode.DEVICE_NOT_FOUND;
			}
		}

		if ( rc != ResultCode.SUCCESS)
		{
			eventBus.enqueueForSession( new ResultEvent(305, oldDeviceId, newDeviceId, rc), caller);
			return rc;
		}
		
		boolean rebuilt = false;
		
		// A receiver can only replace a receiver and a transmitter only a transmitter; this check
		// also lets the later casts rely on the old device's kind.
		if (! newDevice.isPowerOn())
			rc = ResultCode.DEVICE_IS_OFFLINE;
		else if ( oldDevice.isReceiver() != newDevice.isReceiver())
			rc = ResultCode.OPERATION_NOT_ALLOWED;
		else
		{
			// An unmanaged replacement is added first; if that throws, the error is only printed
			// and the replacement continues.
			if (! newDevice.isManaged() ) {
				try 
				{
					addDeviceInternal(caller, newDevice);
				} 
				catch (ServiceException e) {
					e.printStackTrace();
				}
			}
			
			QueryParams props = oldDevice.getPropertiesToReplace();
			String code = oldDevice.getProperty("KBC");
			// The old device's KBC property is carried over only when non-empty.
			if ( StringUtils.isNotEmpty(code))
				props.put("KBC", code);

			// Bit 4 of copySettingsFrom's result marks the new device for a delayed reconnect
			// (delay 2000) once the rest succeeds.
			rebuilt = (newDevice.copySettingsFrom(oldDevice) & 4 ) != 0;
			rc = replaceProperties(newDevice, props);
		}
		
		if (rc == ResultCode.SUCCESS)
		{
			eventBus.enqueueForSession(new ResultEvent(304, oldDevice, newDevice, rc), caller);
			
			// Receivers are rewritten in preset receiver links, group membership and permissions;
			// transmitters get their state copied, preset target ids rewritten and permissions
			// moved.
			if ( newDevice.isReceiver())
			{
				updateSinkLinks( caller, oldDeviceId, newDeviceId);
				updateGroupMembers(caller, oldDeviceId, newDeviceId);
				permissions.replaceReceiver( caller, oldDeviceId, newDeviceId);
			}
			else
			{
				try 
				{
					copyTransmitterState( (TransmitterDevice)oldDevice, (TransmitterDevice)newDevice, caller );
				} 
				catch (ServiceException e) 
				{
					e.printStackTrace();
				}
				
				pushGroupNotify( caller, oldDeviceId, newDeviceId);
				permissions.replaceTransmitter( caller, oldDeviceId, newDeviceId);
			}

			try
			{			
				// Change handling is applied to the old device object after its references have
				// moved to the new id.
				if ( oldDevice.isReceiver())
					applyReceiverChange((RxDevice)oldDevice, caller);
				else
					applyTransmitterChange( (TransmitterDevice)oldDevice, caller);
			} 
			catch (ServiceException e)
			{
				e.printStackTrace();
			}		
			
			if ( rebuilt)
			{
				DeviceBase2[] params =new  DeviceBase2[1];
				params[0] = newDevice;
				reconnectAfterDelay(params, 2000, false);
			}
		}
		else
		{
			eventBus.enqueueForSession( new ResultEvent( 305, oldDevice, newDevice, rc), caller);
		}
		
		return rc;
	}

	/**
	 * Replaces only the first match in each group, and saves a group only when a match was found
	 * (the loop breaks early, leaving i below the length).
	 */
	private void updateGroupMembers(String caller, String oldDeviceId, String newDeviceId) {
		try {
			RxGroup[] all = getAllGroups();
			if ( all == null || all.length == 0)
				return;
			
			for ( RxGroup group : all) {
				String[] ids = group.getMemberIds();
				int i = 0;
				for ( ;i < ids.length; i ++)
					if (Support.StringUtil.isEqual((Object)ids[i], (Object)oldDeviceId)) {
						ids[i] = newDeviceId;
						break;
					}
				
				if ( i < ids.length)
					saveGroup(caller, group);
			}
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites target ids in every loaded video-wall preset and saves only those whose
	 * replaceTargetId reported a change.
	 */
	private void pushGroupNotify( String caller, String oldDeviceId, String newDeviceId)
	{
		
		try
		{
			DeviceList2Item[] presets = (DeviceList2Item[])videoWalls.ensureLoaded();
			if ( presets == null)
				return;
			
			for ( DeviceList2Item p : presets)
			{
				if (p.replaceTargetId(oldDeviceId, newDeviceId))
					replacePreset(caller, p, false);
			}
		}
		catch ( ServiceException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same pattern as pushGroupNotify, but for receiver ids in the presets.
	 */
	private void updateSinkLinks( String caller, String oldDeviceId, String newDeviceId)
	{
		try
		{
			DeviceList2Item[] presets = (DeviceList2Item[])videoWalls.ensureLoaded();
			if ( presets == null)
				return;
			
			for ( DeviceList2Item p : presets)
			{
				if (p.replaceRxId(oldDeviceId, newDeviceId))
					replacePreset( caller, p, false);
			}
		}
		catch ( ServiceException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the layout entry from the first video-wall item containing the receiver, or null if
	 * none does.
	 */
	public DisplayTarget findDeviceInfo( String id)
	{
		for ( DeviceList2Item info : videoWalls.values())
		{
			DisplayTarget pair = info.getLayoutForRxId(id);
			if ( pair != null)
				return pair;
		}
		
		return null;
	}
	
	public String getDeviceInfoText( RxDevice device)
	{
		if ( device != null)
		{
			DisplayTarget pair = findDeviceInfo(device.getId());
			if ( pair != null)
				return pair.toString();
		}

		return null;
	}
	
	/**
	 * Does nothing when target redundancy is disabled in settings. One warning is raised if status
	 * is positive and any list contains the transmitter. tx.getId() runs before the try, so a null
	 * tx throws.
	 */
	public void updateRedundancy(TransmitterDevice tx, int status)
	{
		String txId = tx.getId();
		
		try 
		{
			if (! ServerMain.getSettings().getTargetRedundancysEnable())
				return;
			
			TargetRedundancy redundancy = alarmFileSaver.getTargetRedundancy(txId);
			MultiViewTarget[] items = redundancy.getLists();
			
			boolean alarm = false;
			
			for ( int i = 0; i < items.length; i ++) {
				MultiViewTarget item = items[i];
				if (status > 0 && (!alarm) && item.containsTx(txId) )
					alarm = true;
				
				// For each list holding the transmitter, that list's first receiver is reconnected
				// to the target at the transmitter's index. For example, with targets [T1,T2] and
				// the tx at index 1, the receiver reconnects to T2.
				int index = item.indexOfTx(0, txId);
				if ( index >= 0) {
					RxDevice rx = getReceiver(item.getRxIds()[0]);
					DeviceTarget tg = getTarget(item.getTargetIds()[index]);
					if ( rx != null && tg != null) 
						rx.reconnectTo(tg);
				}
			}
			
			if ( alarm)
				eventBus.enqueue(WarningEvent.createRedundancyWarning(tx, status, redundancy.getAlarm()));
		}
		catch (ServiceException e){}
	}
	
	/**
	 * If a target shares a PC with this transmitter, all of that target's video slots are rebound;
	 * otherwise only the transmitter's own bound target is.
	 */
	public void bindTransmitter( TransmitterDevice device)
	{
		DeviceTarget target = findSamePcDevice(device.getId());
		if ( target == null)
			bindBoundTarget(device);
		else
			bindTargetVideos(target);
	}
	
	/**
	 * Powered-off devices are skipped; the device always goes into slot 0.
	 */
	private void bindBoundTarget( TransmitterDevice device)
	{
		if ( device == null || (! device.isPowerOn()))
			return;
		
		DeviceTarget target = device.getBoundTarget();
		if ( target != null)
		{
			target.bindTxSlot(0, device);
			
			// find and start run under the same lock, so an existing task is retargeted instead of
			// a second one being started.
			synchronized (Support.EntityHolder.class)
			{
				TransmitterTargetTask etask = (TransmitterTargetTask)Support.EntityHolder.find(device, TransmitterTargetTask.class);
				if ( etask == null)
					new TransmitterTargetTask( this, device, target).start();
				else
					etask.setTarget(target);
			}
		}
	}

	/**
	 * Fills four slots: the first `channels` slots get the transmitter found for each combined id,
	 * and the rest are cleared with null. Tasks start only for transmitters that were found and
	 * are powered on.
	 */
	private void bindTargetVideos( DeviceTarget target)
	{
		int channels = target.getSamePcTxSize();
		String[] ids = target.getVideoGroupCombinedIds();
		TransmitterDevice[] devices = new TransmitterDevice[channels];
		
		for (int i = 0; i < 4; i ++) {
			if ( i < channels) {
				devices[i]= findTransmitter(ids[i]);
				target.bindTxSlot(i, devices[i]);
			}
			else
				target.bindTxSlot(i, null);
		}
		
		for (int i = 0; i < channels; i ++)
		{
			if ( devices[i] == null || (! devices[i].isPowerOn()))
				continue;
			
			synchronized (Support.EntityHolder.class)
			{
				TransmitterTargetTask task = (TransmitterTargetTask)Support.EntityHolder.find(devices[i], TransmitterTargetTask.class);
				if ( task == null)
					new TransmitterTargetTask( this, devices[i], target).start();
				else
					task.setTarget(target);
			}
		}
	}
	
	/**
	 * Models with no net-link ports are ignored. An existing task for this device gets the new
	 * values and controller id; otherwise a new task is started under the shared EntityHolder
	 * lock.
	 */
	public void setNetLinks( DeviceBase2 device, short[] values, int controllerId)
	{		
		if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
			return;
		
		try
		{
			synchronized (Support.EntityHolder.class) {
				NetLinksUpdateTask task = (NetLinksUpdateTask)Support.EntityHolder.find(device, NetLinksUpdateTask.class);
				if ( task == null) 
					new NetLinksUpdateTask( this, device, values, controllerId).start();
				else 
					task.update(values, controllerId);
			}
		} 
		catch( Exception e)
        {
        	logger.warn(" Exception: " +  e.getMessage());
        }
	}
	
	/**
	 * Keeps the high byte of each value and zeroes the low byte; for example, 0x1234 becomes
	 * 0x1200. The result is sent with controller id 2.
	 */
	public void updateNetLinks( DeviceBase2 device)
	{		
		try
		{
			if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
				return;
			
		    short[] baseValues = device.getNetLinks();
		    if ( baseValues != null)
		    {
		    	int length = baseValues.length;
		    	short[] values = new short[length];
		    	for (int i = 0; i < length; i ++)
		    		values[i] = (short)( baseValues[i] & 0xFF00);
		    	setNetLinks( device, values, 2);
		    }
		}
		catch( Exception e)
        {
           logger.warn(" Exception: " +  e.getMessage());
        }
	}
	
	/**
	 * Back values are passed through unchanged with controller id 3.
	 */
	public void updateBackNetLinks(DeviceBase2 device)
	{
	   try
		{
		   if ( device.getDeviceModel().getNetLinkPortCount() == 0) 
				return;
			
		    short[] values = device.getBackNetLinks();
		    if ( values != null)
		    	setNetLinks( device, values, 3);
		}
		catch( Exception e)
	    {
	  		logger.warn(" Exception: " +  e.getMessage());
	  	}
	}

	/**
	 * Updates the DI status with a null array and controller id 2.
	 */
	public void refreshDIStatus(DeviceBase2 device)
	{
		device.getDIStatus();
		device.updateDIStatus((int[])null, 2);
	}
	
	public void refreshBackDIStatus(DeviceBase2 device)
	{
		device.updateDIStatus(device.getBackDIStatus(), 3);
	}
	
	/**
	 * Same find-or-start task pattern as setNetLinks, but with no port-count check.
	 */
	public void setDIStatus(DeviceBase2 device, int[] values, int controllerId)
	{
		synchronized (Support.EntityHolder.class)
		{
			DiStatusUpdateTask task = (DiStatusUpdateTask)Support.EntityHolder.find(device, DiStatusUpdateTask.class);
			if ( task == null) 
				new DiStatusUpdateTask( this, device, values, controllerId).start();
			else 
				task.update(values, controllerId);
		}
	}

	/**
	 * The status is applied and alert 281 raised only when isPowerSupplyChanged2 reports a change;
	 * exceptions are logged as warnings.
	 */
	public void setLinkStatus( DeviceBase2 device, short[]status, int controllerId)
	{
		if ( device.getDeviceModel().getLinkStatusPortCount() == 0 ){
			return;
		}
		
		 try
		 {
			if ( isPowerSupplyChanged2(device, status) ){
			    device.applyLinkStatus(status, controllerId);
			    eventBus.alertDevice(281,device);
		    }
		 }
		 catch( Exception e)
		 {
		    	logger.warn(" Exception: " +  e.getMessage());
		 }
	} 
}
