/*
 * Keeps the server's in-memory lists of transmitters, receivers, targets, video walls, receiver
 * groups and target groups, and ties every change to them to the permission store, the persistence
 * layer and the event bus. Most public methods follow one pattern: change a list, then apply side
 * effects such as reconnecting powered receivers, rewriting per-device permissions, informing the
 * connect-request dispatcher, and publishing a numbered event. Receiver groups are reloaded from
 * storage on each lookup unless the server reports it is self-working, so group queries go through
 * getAllGroups first. A login or logout on one receiver spreads to the other members of its login
 * group or, if there is none, its login video wall. syncAll feeds every device and group into the
 * shared connect-relation manager in a fixed start, add, resolve, commit, finish order.
 */
package com.obterel.KX.manager.devices;

import bitx.BiTReceiver;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.RGroupEvent;
import app.event.TGroupEvent;
import app.event.TargetEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import app.net.ConnectionHandler;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import user.User;
import util.StringUtil;
import util.TaskTracker;

public class DeviceManager {
	static final Logger logger = Log.getLogger(DeviceManager.class);
	public static int state = 0;
	public static final Byte BYTE_1 = (byte) 1;
	public static final Byte BYTE_2 = (byte) 2;
	public static final Byte BYTE_16 = (byte) 16;
	public static final Byte BYTE_17 = (byte) 17;
	public static final Byte BYTE_18 = (byte) 18;
	public static final Byte BYTE_32 = (byte) 32;
	public static final String ZERO_ID = "0000000000000000";
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	public static final int FLAG_256 = 256;
	public static final int FLAG_512 = 512;
	public static final int MASK_12 = 12;
	public static final int MASK_3 = 3;
	public static final int MASK_48 = 48;
	public static final int MASK_768 = 768;
	public static final int MASK_15 = 15;
	/**
	 * Equals the bitwise complement of MASK_15 (~15 is -16), so ANDing a value with it clears the
	 * low four bits and keeps the rest.
	 */
	public static final int MASK_NOT_15 = -16;
	public static final int NINE = 9;
	/**
	 * Equals Integer.MAX_VALUE, with every bit but the sign bit set; each ALL_EXCEPT_n below is
	 * this value minus n, which clears the bits of n, e.g. ALL_EXCEPT_10 = 2147483647 - 10 =
	 * 2147483637 clears bits 2 and 8.
	 */
	public static final int ALL_FLAGS = 2147483647;
	public static final int ALL_EXCEPT_4 = 2147483643;
	public static final int ALL_EXCEPT_512 = 2147483135;
	public static final int ALL_EXCEPT_2 = 2147483645;
	public static final int ALL_EXCEPT_1 = 2147483646;
	public static final int ALL_EXCEPT_10 = 2147483637;
	public static final int ALL_EXCEPT_6 = 2147483641;
	public static final int ALL_EXCEPT_9 = 2147483638;

	/**
	 * Used here only by removeGroup, whose success event depends on deleteGroup returning zero or
	 * more.
	 */
	BaseDataAccess alarmFileSaver;

	EventManager eventBus;

	/**
	 * Holds per-device and per-target-group permission records; setDeviceParameters,
	 * applyReceiverPermissions and setTGroupPermission write it, and getPcsForUser reads
	 * per-target permissions from it.
	 */
	private Authenticator2 permissions;

	/**
	 * Resolves session ids to users, temp ids and sessions, and performs logouts; sessionManager2
	 * is consulted only for canConnect in markAvailableTargets.
	 */
	private KxSessionManager sessionManager;
	private ConnectionManager sessionManager2;

	/**
	 * Every list is built with this manager as its owner.
	 */
	final TransmitterList transmitters = new TransmitterList(this);
	private final ReceiverList receivers = new ReceiverList(this);
	final TargetList targets = new TargetList(this);
	private final DeviceList2 videoWalls = new DeviceList2(this);
	final TGroupList groupOperations = new TGroupList(this);
	private final DeviceList accounts = new DeviceList(this);
	private final OptionList deviceGroups = new OptionList(this);

	/**
	 * Starts out null and is dereferenced in syncTargets without a check, so it must be assigned
	 * before getPcsAndSync is called.
	 */
	private DeviceSyncer deviceSync = null;
	/**
	 * Several methods test this for null before using it, and updateDevice returns at once when it
	 * is null.
	 */
	private ConnectRequestDispatcher deviceListener = new ConnectRequestDispatcher(this);

	/**
	 * A perm byte of 0xFF means "no per-device byte"; only a FullPermissions spec can supply
	 * another value, so for any other PermissionSpec the targets keep their stored byte and only
	 * the permission record is written. When a byte is given, each target is updated in the list
	 * and a code 515 TargetEvent is published for exUserid.
	 */
	public ResultCode setDeviceParameters(String exUserid, String exSessionId, PermissionSpec perm) {
		DeviceTarget[] tlist = this.findUnboundTargets(exSessionId, exUserid);
		byte byPerm = (byte) 0xFF;
		if (perm instanceof FullPermissions)
			byPerm = ((FullPermissions) perm).getPerm();
		for (DeviceTarget d : tlist) {
			if (byPerm != (byte) 0xFF) {
				d.setPerm(byPerm);
				// The event carries the object returned by update, not the local d.
				DeviceTarget d2 = (DeviceTarget) this.targets.update(d);
				eventBus.publish(new TargetEvent(515, d2), exUserid);
			}
			// The permission record is written for every target, whether or not the byte changed.
			this.permissions.setPermission(d.getId(), new PermissionRecord(perm));
		}
		return ResultCode.SUCCESS;
	}

	public ResultCode assignTargets(String exUserid, String exSessionId, String[] devIds) throws ServiceException {
		this.targets.assign(exSessionId, devIds);
		return ResultCode.SUCCESS;
	}

	// ------------------------------------------------------------------------
	// --- device groups
	// ------------------------------------------------------------------------

	private RxGroup[] getAllGroups() {
		// A ServiceException from the reload or from getAll yields null, and callers either check
		// for null or ignore the result.
		try {
			if (!ServerMain.isSelfWorking()) {
				this.deviceGroups.reload();
			}
			return (RxGroup[]) this.deviceGroups.getAll();
		} catch (ServiceException ex) {
		}
		return null;
	}
	
	// Deletes the group and returns true when it has fewer than two members;
	// otherwise drops blank member ids and returns false.
	private boolean pruneGroup(RxGroup group) {
		// head is the count the group reports; when it differs from the id array length, the array
		// is compacted into one of exactly head entries, e.g. ids {"a","","b"} with a count of 2
		// become {"a","b"}.
		int head = group.getMemberCount();
		if (head < 2) {	// too few members, delete group
			// Passes a null session, which removeGroup forwards to connectPoweredReceivers.
			this.removeGroup(null, group.getId());
			return true;
		} else {
			int count = 0;
			String[] mbrIds = group.getMemberIds();
			// device may be deleted from group, remove empty member
			if (head != mbrIds.length) {
				String[] arr2 = new String[head];
				for(int i=0; i<mbrIds.length; i++){
					if (StringUtils.isNotBlank(mbrIds[i])) {
						arr2[count]	= mbrIds[i];
						count++;
					}
				}
				group.setMemberIds(arr2);
			}
			return false;
		}
	}

	/**
	 * The group leaves the list before anything else happens, then it is detached from the
	 * dispatcher, its powered members are reconnected, and the stored row is deleted; event 289 is
	 * published and the group returned only when deleteGroup returns zero or more, otherwise the
	 * result is null while the group stays removed from the list.
	 */
	public RxGroup removeGroup(String exSessionId, String id) {
		RxGroup group = (RxGroup) this.deviceGroups.remove(id);
		if (group != null) {
			if (this.deviceListener != null)
				this.deviceListener.removeGroup(group);

			this.connectPoweredReceivers(exSessionId, group.getMemberIds());
			if (this.alarmFileSaver.deleteGroup(id) >= 0) {
	
				this.eventBus.publish(new RGroupEvent(289, group));
				return group;
			}
		}
		return null;
	}

	/**
	 * Routes one receiver to the dispatcher: a boundless group that holds it comes first, then a
	 * video wall with boundless switching enabled, and otherwise the receiver is handled on its
	 * own.
	 */
	public void updateDevice(RxDevice rx) {
		if (this.deviceListener == null)
			return;
			
		try {
			// Type 2 selects findGroupByMemberActive, so only boundless groups are matched here.
			RxGroup group = findGroup(rx.getId(), 2);
			if ( group != null)
				this.deviceListener.handleGroupReceiver(group, rx);
			else {
				Device videoWall = findVideoWall(rx.getId());
				if (videoWall != null && videoWall.isBoundlessSwitchEnabled())
					this.deviceListener.handleVideoWallReceiver(videoWall, rx);
				else
					this.deviceListener.handleReceiver(rx);
			}
		} catch (ServiceException ex) {
			ex.printStackTrace();
		}
	}
	

	
	/**
	 * Only receivers that are both powered on and managed are routed.
	 */
	public void updateAllDevices() {
		for (RxDevice rx : this.receivers.values()) {
			if (rx.isPowerOn() && rx.isManaged())
				updateDevice(rx);
		}
	}

	public RxGroup[] getGroups2() {
		return this.getAllGroups();
	}
	
	/**
	 * Admins get every loaded group; other users get only groups that hold at least one receiver
	 * that findClientsForUser returns for this session. Null means the groups could not be loaded
	 * or the session has no user.
	 */
	public RxGroup[] getGroupsForUser(String exSessionId) throws ServiceException {
		RxGroup[] grpArr = this.getGroups2();
		if (grpArr == null)
			return null;
		User u = this.sessionManager.getUser(exSessionId);
		if (u == null)
			return null;
		if (!u.isAdmin()) {
			ArrayList<RxGroup> lst1 = new ArrayList<RxGroup>(Arrays.asList(grpArr));
			ArrayList<RxGroup> lst2 = new ArrayList<RxGroup>();
			// populate user receiver ids
			RxDevice[] rxArr =  this.findClientsForUser(exSessionId, false, false);
			ArrayList<String> rxIds = new ArrayList<String>();
			for (RxDevice rx : rxArr)
				rxIds.add(rx.getId());
			for (RxGroup grp : lst1) {
				if (this.containsAnyReceiver(grp, rxIds))
					lst2.add(grp);
			}
			// A new array is built only when filtering dropped at least one group; otherwise the
			// loaded array is returned as it is.
			if (lst2.size() != grpArr.length) {	// copy to new array
				RxGroup[] arr2 = new RxGroup[lst2.size()];
				lst2.toArray(arr2);
				grpArr = arr2;
			}
		}
		return grpArr;
	}
	

	/**
	 * Returns the first entry in videoWalls that is a video wall and contains the receiver; null
	 * entries are skipped and a null id returns null.
	 */
	private Device findVideoWall(String clientId) {
		if (clientId == null)
			return null;
		for (Device vw : this.videoWalls.values()) {
			if (vw == null || !vw.isVideoWall())
				continue;
			if (vw.containsRx(clientId))
				return vw;
		}
		return null;
	}
	
	/**
	 * -1 matches neither special type in findGroup, so any group listing the member qualifies.
	 */
	private RxGroup findGroupByMember(String memberName) {
		return this.findGroup(memberName, -1);
	}

	/**
	 * nType 1 and 2 hand off to the typed and boundless searches; any other value returns the
	 * first loaded group, in list order, whose member ids include memberName.
	 */
	private RxGroup findGroup(String memberName, int nType) {
		if (memberName == null)
			return null;
		if (nType == 1)
			return this.findGroupByMemberTyped(memberName);
		if (nType == 2)
			return this.findGroupByMemberActive(memberName);
		
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr))
						return grp2;
				}
			}
		}
		return null;
	}

	/**
	 * Only groups whose type has bit 1 set qualify; when the member is found in a group without
	 * that bit, the inner loop breaks and the search moves on to the next group.
	 */
	private RxGroup findGroupByMemberTyped (String memberName) {
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr)) {
						if ((grp2.getType() & 1) != 0)
							return grp2;
						else
							break;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Same scan as findGroupByMemberTyped, but the test is isBoundless instead of the type bit.
	 */
	private RxGroup findGroupByMemberActive (String memberName) {
		RxGroup[] grps = this.getAllGroups();
		if (grps != null) {
			for (RxGroup grp2 : grps) {
				if (grp2 == null)
					continue;
				String[] mbrs = grp2.getMemberIds();
				for (String mbr : mbrs) {
					if (memberName.equals(mbr)) {
						if (grp2.isBoundless())
							return grp2;
						else
							break;
					}
				}
			}
		}
		return null;
	}
	
	public RxGroup getGroup(String exSessionId, String id) {
		// Called only so the list is reloaded before the lookup; its return value is not used.
		this.getAllGroups();
		return (RxGroup) this.deviceGroups.get(id);
	}


	// Applies the given permission to each of the listed receivers.
	private void applyReceiverPermissions(String[] allowedDeviceIds, byte newPermsByte, PermissionSpec fullPerm) throws ServiceException {
		// Devices are looked up with type 0 and cast to RxDevice, so the ids are expected to name
		// receivers. As in setDeviceParameters, a byte of 0xFF keeps the stored byte; any other
		// byte is set and the device saved before the permission set is written.
		DeviceBase2[] arr = this.findDevicesByIds(0, allowedDeviceIds);
	
		for (DeviceBase2 dev : arr) {
			RxDevice rx = (RxDevice) dev;
			if (newPermsByte != (byte) 0xFF) {
				rx.setPerm(newPermsByte);
				this.saveDevice(rx);
			}
			this.permissions.setPermission(rx.getId(), new PermissionSet(fullPerm));
		}	
	}

	// ------------------------------------------------------------------------
	// --- groups
	// ------------------------------------------------------------------------

	public RxGroup addGroup(String sessionid, RxGroup group) throws ServiceException {
		// After a successful add, the powered members are reconnected, every member gets byte 1
		// with an empty PermissionSet, event 288 is published, and a boundless group is registered
		// with the dispatcher. A ManagerException from the permission step is swallowed so that
		// the event and registration still happen; a null from the list skips all of this and is
		// returned.
		RxGroup grp = (RxGroup) this.deviceGroups.add(group);
		if (grp != null) {
			this.connectPoweredReceivers(sessionid, grp.getMemberIds());
			try {
				this.applyReceiverPermissions(grp.getMemberIds(), (byte) 1, new PermissionSet());
			} catch (ManagerException ex) {
			}
	
			this.eventBus.publish(new RGroupEvent(288, grp));
	
			if (this.deviceListener != null && grp.isBoundless())
				this.deviceListener.addGroup(grp);
		}
		return grp;
	}

	// return receivers for the group
	public RxDevice[] getGroupReceivers(String sessionid, String groupId) {
		// getGroup reloads first; null ids and ids with no receiver are skipped and the array is
		// trimmed to what was found, e.g. members {"a", null, "x"} with no receiver "x" give a
		// one-element array.
		RxGroup grp = this.getGroup(null, groupId);
		if (grp == null)
			return null;
		String[] rxIds = grp.getMemberIds();
		RxDevice[] arr = new RxDevice[rxIds.length];
		int count = 0;
		for (String id : rxIds) {
			if (id != null) {
				RxDevice rx = this.findReceiver(id);
				if (rx != null)
					arr[count++] = rx;
			}
		}
		return Arrays.copyOf(arr, count);
	}

	/**
	 * The full permissions of the stored group's first member are read before anything changes, so
	 * they can be reapplied to the new member set. pruneGroup runs on the incoming group: with
	 * fewer than two members the group is deleted and null returned; otherwise the remaining steps
	 * mirror addGroup and publish event 290.
	 */
	public RxGroup updateGroup(String sessionid, RxGroup group) throws ServiceException {
		RxGroup grp = (RxGroup) this.deviceGroups.get(group.getId());
		if (grp == null)
			return null;
		
		RxDevice rx = this.getReceiver(grp.getMemberIds()[0]);
		FullPermissions fullPerm = this.getFullPermissions(sessionid, rx.getId());
		
		if (! this.pruneGroup(group)) {

			if (this.deviceListener != null)
				this.deviceListener.removeGroup(this.getGroup(null, group.getId()));
			

			grp = (RxGroup) this.deviceGroups.update(group);
			if (grp != null) {

				this.connectPoweredReceivers(sessionid, grp.getMemberIds());
				try {
					// If fullPerm's byte is 0xFF, the members keep their stored bytes and only the
					// permission set is rewritten.
					this.applyReceiverPermissions(grp.getMemberIds(), fullPerm.getPerm(), fullPerm);
				} catch (ManagerException ex) {
				}
		
		
				if (this.deviceListener != null && grp.isBoundless())
					this.deviceListener.addGroup(grp);


				this.eventBus.publish(new RGroupEvent(290, grp));
			}
			return grp;
		}

		return null;
	}

	//
	// -- tgroup methods --
	// ******************************************************************
	//
	public DeviceRecord addTGroup(String sessionid, DeviceRecord tg) throws ServiceException {
		// Event 528 is published only when the list accepts the group.
		tg = (DeviceRecord) this.groupOperations.add(tg);
		if (tg != null)
			this.eventBus.publish(new TGroupEvent(528, tg));
		return tg;
	}
	
	/**
	 * Always reports SUCCESS; the permission store's outcome is not checked.
	 */
	public ResultCode setTGroupPermission(String sessionid, String tgroupId, PermissionRecord perm) {
		this.permissions.setGroupPermission(tgroupId, perm);
		return ResultCode.SUCCESS;
	}

	private DeviceRecord findTGroup(String id) {
		return (DeviceRecord) this.groupOperations.get(id);
	}
	
	public DeviceRecord getTGroup(String sessionid, String id) {
		return this.findTGroup(id);
	}

	/**
	 * Returns null for an unknown group instead of throwing; otherwise pairs the group with its
	 * stored group permission.
	 */
	public TGroupEntry getTGroupEntry(String sessionid, String id) throws ServiceException {
		TGroupEntry entry = new TGroupEntry();
		entry.tgroup = this.findTGroup(id);
		if (entry.tgroup == null)
			return null;
		entry.perm = this.permissions.getGroupPermission(id);
		return entry;
	}

	public DeviceRecord[] getTGroups(String exSessionId) throws ServiceException {
		return (DeviceRecord[]) this.groupOperations.getAll();
	}

	public DeviceRecord updateTGroup(String sessionid, DeviceRecord tg) {
		// Event 530 is shared by updates and by member additions and removals.
		DeviceRecord grp = (DeviceRecord) this.groupOperations.update(tg);
		if (grp != null)
			this.eventBus.publish(new TGroupEvent(530, grp));
		return grp;
	}

	public DeviceRecord removeTGroup(String sessionid, String id) {
		// Event 529 is published only when a group was actually removed.
		DeviceRecord grp = (DeviceRecord) this.groupOperations.remove(id);
		if (grp != null)
			this.eventBus.publish(new TGroupEvent(529, grp));
		return grp;
	}

	/**
	 * Unlike getTGroupEntry, an unknown group raises TGROUP_DOES_NOT_EXIST. Member ids with no
	 * target are dropped and the array is trimmed to the count found.
	 */
	public DeviceTarget[] getTGroupTargets(String sessionid, String groupId) throws ServiceException {
		DeviceRecord grp = this.findTGroup(groupId);
		if (grp == null)
			throw new ServiceException(ResultCode.TGROUP_DOES_NOT_EXIST);
		String[] targetIds = grp.getMemberIds();
		DeviceTarget[] targetArr = new DeviceTarget[targetIds.length];
		int count = 0;
		for (String id : targetIds) {
			DeviceTarget tt = (DeviceTarget) this.targets.get(id);
			if (tt != null)
				targetArr[count++] = tt;
		}
		return Arrays.copyOf(targetArr, count);
	}

	public DeviceRecord addTGroupMember(String sessionid, String groupId, String targetId) throws ServiceException {
		DeviceRecord grp = this.groupOperations.addMember(groupId, targetId);
		if (grp != null)
			this.eventBus.publish(new TGroupEvent(530, grp));
		return grp;
	}

	public DeviceRecord removeTGroupMember(String sessionid, String groupId, String targetId) throws ServiceException {
		DeviceRecord grp = this.groupOperations.removeMember(groupId, targetId);
		if (grp != null)
			this.eventBus.publish(new TGroupEvent(530, grp));
		return grp;
	}

	public ResultCode assignTGroupMembers(String exUserid, String exSessionId, String[] targetIds) throws ServiceException {
		this.groupOperations.assign(exSessionId, targetIds);
		return ResultCode.SUCCESS;
	}

	// ******************************************************************
	//
	// -- tgroup methods -- end
	//
	// ******************************************************************

	public DeviceBase2 registerDevice(DeviceConfig param, ConnectionHandler conn)
			throws ManagerException {
		// The raw id bytes become a string id, and the device type picks the transmitter or
		// receiver list to search. An unknown device is built from the config and added (a
		// transmitter is also initialized after it is added), while a known one is updated from
		// the config. Any other type raises INPUT_MISSING_OR_INVALID.
		DeviceBase2 dev;
		boolean isNew = false;
		String id = StringUtil.bytesToId(param.devId);
		if (TypeCodes.isTransmitter(param.devType)) {
			dev = this.getTransmitter(id);
			if (dev == null) {
				TransmitterDevice tx = new TransmitterDevice(param);
				isNew = true;
				dev = tx;
				this.addDevice(dev);
				this.initTransmitter(tx);
			}
		} else if (TypeCodes.isReceiver(param.devType)) {
			dev = this.getReceiver(id);
			if (dev == null) {
				dev = new RxDevice(param);
				isNew = true;
				this.addDevice(dev);
			}
		} else
			throw new ManagerException(ResultCode.INPUT_MISSING_OR_INVALID, "Device type is not correct.");
		if (!isNew) {
			dev.update(param);
		}
		else {
           logger.debug("New {} device added {}", 
        		   (dev.isTransmitter()? "TX" : "RX"), dev.getId());
		}
		// New and known devices alike take the new connection and have their run-once flag reset
		// to false.
		dev.setConnection(conn);
		dev.setRunOnceCompleted(false);

		return dev;
	}


	public ResultCode rebootDevices(String sessionid, String targetIds, int countDown, boolean openHDGuide) {
		return this.scheduleReboot(this.findDevicesByFilter(0, targetIds), countDown, openHDGuide);
	}


	/**
	 * Each call creates its own named Timer, passes it to the task, and schedules the task once
	 * after countDown milliseconds; SUCCESS is returned at once, before any device reboots.
	 */
	private ResultCode scheduleReboot(DeviceBase2[] arr, int countDown, boolean openHDGuide) {
		ResultCode retCode = ResultCode.SUCCESS;
		Timer m_timer = new Timer("DelayReboot_Timer");
		m_timer.schedule(new DelayedPowerTask(this, arr, openHDGuide, m_timer), countDown);

		return retCode;
	}


	public ResultCode applyRegion(String sessionid, String targetIds, int x, int y, int width, int height) {
		// The callback carries the rectangle and session; SUCCESS is returned whatever the devices
		// do.
		this.applyToDevices(new CommandCallback(this, x, y, width, height, sessionid), this.findDevicesByFilter(0, targetIds));
		return ResultCode.SUCCESS;
	}


	/**
	 * Returns the targets the session's user may see, each with its active permission set. Admins
	 * use byte 31 for every target; other users use their stored per-target permission and fall
	 * back to the server default when none is stored. A target whose resolved permission is empty
	 * is left out; null means there is no user or the target list could not be read.
	 */
	private DeviceTarget[] getPcsForUser(String exSessionId) {
		User u = this.sessionManager.getUser(exSessionId);
		if (u == null) {
			logger.debug("Cannot find login user in session");
			return null;
		}

		try {
			TargetPermData lst = null;

			DeviceTarget[] tt;
			tt = (DeviceTarget[]) this.targets.getAll();
			DeviceTarget[] arr2 = new DeviceTarget[tt.length];
			
			Perm accountPerm;
			if (!u.isAdmin()) {
				lst = this.permissions.getTargetPermissions(u.getId());
				// The server-wide default becomes the account permission for targets that have no
				// stored entry.
				accountPerm = new Perm(ServerMain.getInstance().getDefaultPerm());
			}
			else
				accountPerm = new Perm((byte) 31);
			
			int len = 0;
			for (int i = 0; i < tt.length; i++) {
				Perm perm = null;	// device perms
				Perm resultPerm = null;
				if (u.isAdmin()) {
					perm = accountPerm;
				}
				else {
					if (lst != null)
						perm = lst.get(tt[i].getId());
					if (perm == null) // fall back to the account permission
						perm = accountPerm;
				}

				resultPerm = tt[i].resolvePerm(perm.getValue());
				if (!resultPerm.isEmpty()) {
					tt[i].setActivePerm(resultPerm.getValue());
					// Only targets that passed the permission check get their streams updated and
					// are added to the result.
					tt[i].updateStreams(16);
					arr2[len++] = tt[i];
				}
			}

			return Arrays.copyOf(arr2, len);
		} catch (ServiceException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	private void syncTargets(String exSessionId, DeviceTarget[] arr, boolean sendEalRequest) {
		// A null session sends a null temp id to the syncer.
		String tempId = null;
		if(exSessionId != null)
		    tempId = this.sessionManager.getTempId(exSessionId);
        this.deviceSync.sync(arr, tempId, sendEalRequest);
	}

	public DeviceTarget[] getPcs(String exSessionId) {
		return getPcsForUser(exSessionId);
	}

	/**
	 * Same list as getPcs, then synced with sendEalRequest set to true.
	 */
	public DeviceTarget[] getPcsAndSync(String exSessionId) {
		DeviceTarget[] arr = getPcsForUser(exSessionId);
		this.syncTargets(exSessionId, arr, true);
		return arr;
	}

	
	/**
	 * Returns the first target flagged as same-PC whose transmitter list includes bitxId, or null.
	 */
	public DeviceTarget findSamePcDevice(String bitxId) {
		for (DeviceTarget dt : this.targets.values()) {
			if (!dt.getSamePCFlag())
				continue;
			if (dt.indexOfTx(bitxId) < 0)
				continue;
			return dt;
		}
		return null;
	}

	/**
	 * Null or unpowered transmitters are ignored; the same-PC target is refreshed, possibly to
	 * null, before the transmitter is notified.
	 */
	public void updateTx(TransmitterDevice txDev) {
		if (txDev == null || !txDev.isPowerOn())
			return;
		txDev.setSamePcTarget(findSamePcDevice(txDev.getId()));
		this.notifyTransmitter(txDev);
	}
	
	
	// return loginFlag group which member id belongs to 
	private RxGroup findLoginGroup(String id) {
		for (RxGroup grp : this.deviceGroups.values()) {
			if (grp.getLoginFlag() && grp.indexOfMember(id) >= 0)
				return grp;
		}
		return null;
	}

	private Device findLoginVideoWall(String id) {
		// Matches only video walls whose TvwallParams carry the login flag and that contain the
		// receiver; the first one in list order wins.
		for (Device dev : this.videoWalls.values()) {
			if (dev.isVideoWall() && dev.getTvwallParams().getLoginFlag()
						&& dev.containsRx(id))
				return dev;
		}
		return null;
	}
	
	/**
	 * Builds a 16-byte assign id from the group id bytes, zero-padded on the right (an 8-byte id
	 * fills positions 0 to 7 and leaves 8 to 15 at zero), and auto-logs every other powered member
	 * in with it. Returns true whenever a login group exists, even if no member was logged in,
	 * which stops loginRelatedReceivers from trying the video wall.
	 */
	private boolean loginGroupMembers(RxDevice usedRx, String userId, String password) {
		String tempId = usedRx.getId();
		RxGroup group = this.findLoginGroup(tempId);
		if (group == null)
			return false;
		
		byte[] assignIds = new byte[16];
		byte[] loginId = StringUtil.idToBytes(group.getId());
		for (int i = 0; i < loginId.length; i++) {
			assignIds[i] = loginId[i];
		}
		
		String[] rxIds = group.getMemberIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null || !rx.isPowerOn())
				continue;
			rx.autoLogin(assignIds, userId, password);
		}
		return true;
	}
	
	/**
	 * Same steps as loginGroupMembers, but the ids and member list come from the login video wall.
	 */
	private boolean loginVideoWallMembers(RxDevice usedRx, String userId, String password) {
		String tempId = usedRx.getId();
		Device vw = this.findLoginVideoWall(tempId);
		if (vw == null)
			return false;
		
		byte[] assignIds = new byte[16];
		byte[] vwId = StringUtil.idToBytes(vw.getId());
		for (int i = 0; i < vwId.length; i++) {
			assignIds[i] = vwId[i];
		}
		
		String[] rxIds = vw.getVideoWallRxIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null || !rx.isPowerOn())
				continue;
			rx.autoLogin(assignIds, userId, password);
		}
		return true;
	}
	
	/**
	 * Logs out the sessions bound to the other members; members with no session id, or whose
	 * session is missing or invalid, are skipped. Unlike the video-wall variant it does not check
	 * isLogined first.
	 */
	private boolean logoutGroupMembers(RxDevice usedRx) {
		String tempId = usedRx.getId();
		RxGroup group = this.findLoginGroup(tempId);
		if (group == null)
			return false;
		
		
		String[] rxIds = group.getMemberIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			if (rx == null)
				continue;
			String usersession = rx.getSessionId();
			if (usersession == null)
				continue;
			ManagedSession msession = (ManagedSession) this.sessionManager.getSession(usersession);
			if (msession == null || !msession.isValid())
				continue;
			this.sessionManager.logout(msession);
		}
		return true;
	}
	
	private boolean logoutVideoWallMembers(RxDevice usedRx) {
		String tempId = usedRx.getId();
		Device vw = this.findLoginVideoWall(tempId);
		if (vw == null)
			return false;

		
		String[] rxIds = vw.getVideoWallRxIds();
		for (int i=0; i<rxIds.length; i++) {
			String id = rxIds[i];
			if (tempId.equals(id)) // skip this rx
				continue;
			RxDevice rx = this.getReceiver(id);
			// Only receivers that report being logged in are considered here.
			if (rx == null || !rx.isLogined())
				continue;
			String usersession = rx.getSessionId();
			if (usersession == null)
				continue;
			ManagedSession msession = (ManagedSession) this.sessionManager.getSession(usersession);
			if (msession == null || !msession.isValid())
				continue;
			this.sessionManager.logout(msession);
		}
		return true;
	}

	// If usedRx belongs to a login-synchronized group or video wall,
	// passes the login on to the other powered receivers in it.
	public void loginRelatedReceivers(RxDevice usedRx, String userId, String password) {
		// The group comes first: the video wall is tried only when no login group contains the
		// receiver.
		if ( ! this.loginGroupMembers(usedRx, userId, password))
			this.loginVideoWallMembers(usedRx, userId, password);
	}
	
	// If usedRx belongs to a login-synchronized group or video wall,
	// logs out the sessions of the other receivers in it.
	public void logoutRelatedReceivers(RxDevice usedRx) {
		if ( ! this.logoutGroupMembers(usedRx) )
			this.logoutVideoWallMembers(usedRx);
	}

	/**
	 * Returns a new array of the same length. A target that is connected, and that sessionManager2
	 * lets clientRx connect to, is replaced by a copy marked CONN_AVAILABLE, so the input objects
	 * are not changed; all other entries are the original objects.
	 */
	public DeviceTarget[] markAvailableTargets(RxDevice clientRx, DeviceTarget[] orgarr) {
		DeviceTarget[] arr = new DeviceTarget[orgarr.length];
		for (int i = 0; i < orgarr.length; i++) {
			DeviceTarget devtarget = orgarr[i];
			ConnStatus connstatus = devtarget.getConnStatus();
			if (connstatus != null && connstatus.isConnected()
					&& this.sessionManager2.canConnect(clientRx, devtarget)) {
				DeviceTarget newdevtarget = devtarget.copy();
				newdevtarget.applyConnStatus(ConnStatus.CONN_AVAILABLE);
				arr[i] = newdevtarget;
			} else {
				arr[i] = orgarr[i];
			}
		}
		return arr;
	}

	/**
	 * Synchronized on this manager, so two calls cannot rebuild at once. Targets are added after
	 * startTargets, and receivers plus each transmitter's BiTReceiver (if it has one) after
	 * startReceivers. Next come every receiver group and every video-wall entry as a group, and
	 * only then resolve, commit and finish, followed by onSyncCompleted.
	 */
	final synchronized void syncAll() {

		ConnectRelationManager insert = ConnectRelationManager.getInstance();
		insert.startTargets();
		for (DeviceTarget t : this.targets.values()) {
			insert.add(t);
		}
		insert.startReceivers();
	
		for (RxDevice r : this.receivers.values()) {
			insert.add(r);
		}
		
		Object nullUser = null;
		
		for (TransmitterDevice txDevice : this.transmitters.values()) {
			BiTReceiver rx = txDevice.getBiTReceiver();
			if (rx != null) 
				insert.add(rx);
		}
		
		for (RxGroup g : this.deviceGroups.values()) {
				insert.addGroup(g);
		}
		
		for (Device d: this.videoWalls.values()) {
			if (d.isVideoWall())
				insert.addGroup(d);
		}
		
		insert.resolve();
		insert.commit();
		insert.finish();
		onSyncCompleted();
	}
	
	

	/**
	 * Each active receiver is synced in turn with the originating device id and session.
	 */
	final void syncDevices(String fromDeviceId, String exSessionId ) {
		RxDevice[] rxarr = this.getActiveReceivers();
		for (int i=0; i<rxarr.length; i++) {
			this.syncReceiver(rxarr[i], fromDeviceId, exSessionId);
		}
	}


	/**
	 * For each active receiver, starts a ReceiverDelayedTask unless TaskTracker reports one
	 * already running for it; the check and the start share a lock on TaskTracker.class, so two
	 * calls here cannot both start a task for the same receiver.
	 */
	private void syncLoginDevices() {
		RxDevice[] rxarr = this.getActiveReceivers();
		for (int i=0; i<rxarr.length; i++) {
			RxDevice dev = rxarr[i];
			if (dev != null) {
				synchronized (TaskTracker.class) {
					if (!TaskTracker.isRunning(dev, ReceiverDelayedTask.class))
						(new ReceiverDelayedTask(dev)).start();
				}
			}
		}
	}

}
