/*
 * Keeps the manager's users, user groups, devices, device groups, schedules, switches, permission
 * data and settings in memory, each in a HashMap keyed by its id string. Add methods store the
 * caller's own object, and some of them first assign an id from a static counter. Update methods
 * are plain puts, so they also insert records that are missing. Remove methods report 1 if an
 * entry was dropped and 0 otherwise. User-to-group and target-to-group memberships are kept as
 * lists of link objects, which the set methods rebuild per key and the get methods scan into
 * de-duplicated id arrays.
 */
package app.devicedb;

import app.user.User;
import app.user.UserGroup;
import app.user.UserSettings;

import app.db.TableDef;

import app.daemon.TargetRedundancy;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.IntStringDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.UserEventCounts;
import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.RowColumn;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.switches.SwitchInfo;

import app.event.LogFilter;
import app.event.LogEntry;
import app.event.BaseEvent;

import app.vm.DeviceConfig;
import app.scheduler.Schedule;

import notification.NotificationSetting;
import notification.NotificationRecord;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.jetty.util.ArrayQueue;

/**
 * Every store operation works directly on the fields below, so all reads see earlier writes at
 * once and no open or flush step is needed before use. Records are held by reference, so a caller
 * that changes an object after adding it changes what the store returns.
 */
public class ManagerDataStore extends BaseDataAccess{
	/**
	 * Users keyed by their assigned id. Names are not keys, so every lookup by name walks all
	 * values.
	 */
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, UserGroup> groups = new HashMap<String, UserGroup>();
	/**
	 * Holds the UserSettings objects passed to setUserSettings, under the key given there, and serves
	 * them back through getUserSettings.
	 */
	private final Map<String, UserSettings> handlers = new HashMap<String, UserSettings>();
	/**
	 * Log entries appended by addLog, in call order.
	 */
	private final List<LogEntry> pendingLogs = new ArrayList<LogEntry>();
	/**
	 * One MethodLockA per user and group pairing, read through its userId and groupId fields. The
	 * same pair can appear more than once, so the readers collect ids into a HashSet.
	 */
	private final List<MethodLockA> userGroupLinks = new ArrayList<MethodLockA>();
	/**
	 * One MethodLockA per target and group pairing, the target id held in its userId field.
	 * setTargetGroups and listTargetGroupIds handle it the same way as the user links.
	 */
	private final List<MethodLockA> targetGroupLinks = new ArrayList<MethodLockA>();
	
	// ids
	private static int userIdCounter = (int)Math.random();
	/**
	 * Like userIdCounter, these counters are static, so all instances of the store draw from one
	 * shared sequence per kind. Each next*Id method returns the current value as a decimal string
	 * and then increments it. Past Integer.MAX_VALUE the int wraps to a negative value.
	 */
	private static int groupIdCounter = (int)Math.random();
	private static int targetIdCounter = (int)Math.random();
	private static int moduleIdCounter = (int)Math.random();
	private static int poolIdCounter = (int)Math.random();
	private static int scheduleIdCounter = (int)Math.random();
	private static int locationIdCounter = (int)Math.random();
	private static int presetScheduleCounter = (int)Math.random();
	
	/**
	 * Servers keyed by id. addDevice marks each one as managed before storing it.
	 */
	private final Map<String, TransmitterDevice> servers = new HashMap<String, TransmitterDevice>();
	private final Map<String, RxDevice> userStations = new HashMap<String, RxDevice>();
	/**
	 * Targets keyed by id, either the id the caller supplied or one from nextTargetId when the id
	 * is blank.
	 */
	private final Map<String, DeviceInfo> targets = new HashMap<String, DeviceInfo>();
	private final Map<String, Device> modules = new HashMap<String, Device>();
	/**
	 * Permission data per user id and per group id. Entries are created lazily by saveUserPermData,
	 * saveGroupPermissions and the private getOrCreate helpers, so a user with no permissions has no
	 * entry at all.
	 */
	private final Map<String, PermissionData> userPermData = new HashMap<String, PermissionData>();
	private final Map<String, PermissionData> groupPermData = new HashMap<String, PermissionData>();

	/**
	 * Device groups keyed by pool id. listRxGroupDevices resolves their member ids against
	 * userStations.
	 */
	private final Map<String, RxGroup> deviceGroups = new HashMap<String, RxGroup>();
	private final Map<String, DeviceRecord> schedules = new HashMap<String, DeviceRecord>();
	
	/**
	 * Events appended by handleEvent in arrival order. It is a FIFO queue, so the oldest event
	 * sits at the head.
	 */
	private final Queue<BaseEvent> pendingEvents = new ArrayQueue<BaseEvent>();
	
	private final Map<String, SwitchInfo> switches = new HashMap<String, SwitchInfo>();
	/**
	 * Locations keyed by id, preset schedules keyed by their index, and the permission sets and
	 * filters kept per device and per preset id by the save*Permissions methods.
	 */
	private final Map<String, IntStringDevice> locations = new HashMap<String, IntStringDevice>();
	private final Map<Integer, Schedule> presetSchedules = new HashMap<Integer, Schedule>();
	private final Map<String, PermissionSet> devicePermissions = new HashMap<String, PermissionSet>();
	private final Map<String, SettingsFilter> presetPermissions = new HashMap<String, SettingsFilter>();
	
	/**
	 * Loads a fixed set of servers, user stations and targets, then builds one PermissionData and
	 * hands it to saveAllPermissions and savePermissionData.
	 */
	public void populateSampleData() {
		// If anything in this block throws ManagerException, the stack trace is printed and the
		// remaining steps are skipped. Objects added before the failure stay in the maps.
		try {
		final TransmitterDevice server1 = new TransmitterDevice("1a1b1c1d00010000", "Server1", "This is a server1", "", 1, "192.168.1.1", 0xff, 256, "A0:A1:A2:A3:A4:A5", "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1, "Edid=1");
		final TransmitterDevice server2 = new TransmitterDevice("1a1b1c1d00020000", "Server2", "This is a server2", "", 1, "192.168.1.2", 0xff, 256, "B1:A1:A2:A3:A4:A5", "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1, "Edid=1");
		
		// addDevice keys each server by the id passed to its constructor, so calling this method
		// twice replaces these entries rather than adding copies.
		this.addDevice(server1);
		this.addDevice(server2);
		
		this.addLegacyDevice(new RxDevice("2a1b1c1d00010000", "User Station1", "This is a user station1", "", 1, "192.168.1.3", 0xff, 512, "B1:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1"));
		this.addLegacyDevice(new RxDevice("2a1b1c1d00020000", "User Station2", "This is a user station2", "", 1, "192.168.1.5", 0xff, 512, "B2:A1:A2:A3:A4:A5", "192.168.1.2", "192.168.1.2", "192.168.1.2"));
		this.addLegacyDevice(new RxDevice("2a1b1c1d00030000", "User Station3", "This is a user station1", "", 1, "192.168.1.77", 0xff, 512, "B3:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1"));
		this.addLegacyDevice(new RxDevice("2a1b1c1d00040000", "User Station4", "This is a user station2", "", 1, "192.168.1.88", 0xff, 512, "B4:A1:A2:A3:A4:A5", "192.168.1.2", "192.168.1.2", "192.168.1.2"));


		
		// The targets below carry explicit ids, so addTarget keeps them instead of drawing from
		// nextTargetId. Their later constructor arguments are taken from server1 and server2
		// through getId, which reads the objects themselves rather than the servers map.
		this.addTarget(new DeviceInfo(server1));
		this.addTarget(new DeviceInfo("3a1b1c1d00010000", "Target1", "This is a target1", "KE", "", server1.getId(), server1.getId(), server1.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00030000", "Target3", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00040000", "Target4", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00050000", "Target5", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00060000", "Target6", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00070000", "Target7", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00080000", "Target8", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00090000", "Target9", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00100000", "Target10", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00110000", "Target11", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00120000", "Target12", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00130000", "Target13", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00140000", "Target14", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00150000", "Target15", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00160000", "Target16", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00170000", "Target17", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00180000", "Target18", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00190000", "Target19", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00200000", "Target20", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00210000", "Target21", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00220000", "Target22", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00230000", "Target23", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00240000", "Target24", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00250000", "Target26", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00260000", "Target27", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00270000", "Target28", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00280000", "Target29", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00290000", "Target30", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00300000", "Target31", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00310000", "Target32", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00320000", "Target33", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00330000", "Target34", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00340000", "Target35", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00350000", "Target36", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00360000", "Target37", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00370000", "Target38", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00380000", "Target39", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00390000", "Target40", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00400000", "Target41", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00410000", "Target42", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00420000", "Target43", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00430000", "Target44", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
		this.addTarget(new DeviceInfo("3a1b1c1d00440000", "Target45", "This is a target3", "KE", "", server1.getId(), server2.getId(), server2.getId(), server1.getId()));
	
		// This PermissionData is passed only to saveAllPermissions and savePermissionData. It is not
		// placed in userPermData, so getUserDetail("1") does not return it.
		PermissionData permData = new PermissionData();
		permData.setEntryPerm("1a1b1c1d00010000", new Perm((byte) 9));
		permData.setEntryPerm("3a1b1c1d00010000", new Perm((byte) 0));
		permData.setPerm("1", new Perm((byte) 9));
		this.saveAllPermissions("1", permData);
		this.savePermissionData("1", permData);
		
		} catch (ManagerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Post-increment returns the old value. With the counter at 5, this returns "5" and leaves the
	 * counter at 6, so consecutive calls never repeat an id until the int wraps.
	 */
	public static String nextUserId() {
		return Integer.toString(userIdCounter++);
	}
	
	public static String nextGroupId() {
		return Integer.toString(groupIdCounter++);
	}
	
	public static String nextTargetId() {
		return Integer.toString(targetIdCounter++);
	}
	
	public static String nextModuleId() {
		return Integer.toString(moduleIdCounter++);
	}
	
	public static String nextPoolId() {
		return Integer.toString(poolIdCounter++);
	}
	
	public static String nextScheduleId() {
		return Integer.toString(scheduleIdCounter++);
	}

	@Override
	@SneakyThrows
	public User addUser(User user) {
		if(hasUserName(user.getName()) == true) {
			throw new ManagerException(ResultCode.USER_DUPLICATES);
		}
		user.setId(nextUserId());
		users.put(user.getId(), user);
		return user;
	}

	/**
	 * Replaces the group's whole membership. The old links for groupId are dropped first, and then
	 * one link is appended per non-null user id. An unknown groupId raises GROUP_NOT_EXIST from
	 * getGroup before any link is touched.
	 */
	@Override
	@SneakyThrows
	public void setGroupMembers(String groupId, String[] users) {
		UserGroup group = getGroup(groupId);
		if(group == null) {
			throw new ManagerException(ResultCode.GROUP_NOT_EXIST);
		}
		
		// The index advances only when nothing was removed, because remove(i) shifts the next link
		// into slot i. With links [g1, g1, g2] and groupId g1, both g1 entries are removed at
		// index 0 and then g2 is kept.
		for(int i = 0; i < userGroupLinks.size(); ) {
			if( userGroupLinks.get(i).groupId.equals(groupId) == true) {
				userGroupLinks.remove(i);
				continue;
			}
			++i;
		}
		
		// Null ids are skipped for the link list, but the array given to setMembers below is
		// passed unchanged, nulls included.
		for(int i = 0; i < users.length; ++i) {
			if(users[i] == null) {
				continue;
			}
			userGroupLinks.add(new MethodLockA(this, users[i], groupId));
		}
		// A null users array throws NullPointerException in the loop above, after the old links
		// are already gone but before setMembers runs.
		group.setMembers(users);
	}

	/**
	 * The user id must already be present, or USER_NOT_EXIST is thrown. The stored object is then
	 * replaced by the one passed in, under the same id.
	 */
	@Override
	@SneakyThrows
	public User updateUser(User user) {
		if(hasUser(user.getId()) == false) {
			throw new ManagerException(ResultCode.USER_NOT_EXIST);
		}
		String id = getUserIdByName(user.getName());
		if( id != null && !id.equals(user.getId())) {
			throw new ManagerException(ResultCode.NAME_DUPLICATES);
		}

		users.put(user.getId(), user);
		return user;
	}
	
	@Override
	public boolean hasUser(String userId) {
		return users.containsKey(userId);
	}

	@Override
	public boolean hasUserName(String userName) {
		boolean contains = false;
		for(User user : users.values()) {
			if( user.getName().equals(userName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public boolean hasGroupName(String groupName) {
		boolean contains = false;
		for(UserGroup group : groups.values()) {
			if(group.getName().equals(groupName)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public boolean hasGroupId(String groupId) {
		return groups.containsKey(groupId);
	}

	/**
	 * Collects every userId linked to groupId. The HashSet removes duplicate links, and the order
	 * of the returned array is not fixed. An unknown group gives an empty array, not null.
	 */
	@Override
	public String[] getGroupMembers(String groupId) {
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < userGroupLinks.size(); ++i) {
			MethodLockA ids = userGroupLinks.get(i);
			if( ids.groupId.equals(groupId) == true) {
				set.add(ids.userId);
			}
		}
		return set.toArray(new String[0]);
	}

	@Override
	@SneakyThrows
	public User getUser(String userId) {
		User user = users.get(userId);
		if( user == null) {
			throw new ManagerException(ResultCode.USER_NOT_EXIST);
		}
		return user;
	}

	/**
	 * Linear scan that calls equals on each stored name and returns the first match, or null if
	 * none matches. HashMap iteration order is not fixed, so if two users share a name, which one
	 * is returned can change.
	 */
	@Override
	public User getUserByName(String userName) {
		User findUser = null;
		for(User user : users.values()) {
			if( user.getName().equals(userName) ) {
				findUser = user;
				break;
			}
		}
		return findUser;
	}

	/**
	 * Same scan as getUserByName, but it returns only the id. updateUser relies on this to find
	 * out whether another user already holds a name.
	 */
	public String getUserIdByName(String userName) {
		String userId = null;
		for(User user : users.values()) {
			if( user.getName().equals(userName) ) {
				userId = user.getId();
				break;
			}
		}
		return userId;
	}

	/**
	 * Drops only the users entry. Links in userGroupLinks and entries in userPermData for this id
	 * are left in place, and deleteUserPermissions clears the permissions separately.
	 */
	public int removeUser(String userId) {
		int result = 0;
		if( users.remove(userId) != null) {
			result = 1;
		}
		
		return result;
	}

	/**
	 * Returns null rather than an empty array when there are no users, so callers must check for
	 * null before iterating. getTxDevices and the other device getters return empty arrays instead.
	 */
	@Override
	public User[] getAllUsers() {
		if(users.size() == 0) return null;
		return users.values().toArray(new User[0]);
	}

	/**
	 * First group whose name equals groupName, or null if none does. updateGroup uses it to check
	 * that the name belongs to no other group.
	 */
	public String getGroupIdByName(String groupName) {
		String groupId = null;
		for(UserGroup group : groups.values()) {
			if( group.getName().equals(groupName) ) {
				groupId = group.getId();
				break;
			}
		}
		return groupId;
	}

	/**
	 * As with getAllUsers, an empty store yields null, not an empty array.
	 */
	@Override
	public UserGroup[] getAllGroups() {
		if(groups.size() == 0) return null;
		return groups.values().toArray(new UserGroup[0]);
	}

	@Override
	@SneakyThrows
	public UserGroup getGroup(String groupId) {
		UserGroup group = groups.get(groupId);
		if(group == null) {
			throw new ManagerException(ResultCode.GROUP_NOT_EXIST);
		}
		return group;
	}

	/**
	 * The group's id is overwritten with the next value from the group counter, so any id the
	 * caller set is discarded before the group is stored.
	 */
	@Override
	@SneakyThrows
	public UserGroup addGroup(UserGroup group) {
		if(hasGroupName(group.getName()) == true) {
			throw new ManagerException(ResultCode.USER_DUPLICATES);
		}
		group.setId(nextGroupId());
		groups.put(group.getId(), group);
		return group;
	}

	/**
	 * The group must already exist under its id. The stored object is then replaced by the one
	 * passed in.
	 */
	@Override
	@SneakyThrows
	public UserGroup updateGroup(UserGroup group) {
		if(hasGroupId(group.getId()) == false) {
			throw new ManagerException(ResultCode.USER_NOT_EXIST);
		}
		String id = getGroupIdByName(group.getName());
		if( id != null && !id.equals(group.getId())) {
			throw new ManagerException(ResultCode.NAME_DUPLICATES);
		}

		groups.put(group.getId(), group);
		return group;
	}

	/**
	 * Only the groups entry is removed. Membership links and groupPermData for this id stay until
	 * setGroupMembers, setUserGroups or deleteGroupPermissions changes them.
	 */
	public int removeGroup(String groupId) {
		int result = 0;
		if( groups.remove(groupId) != null) {
			result = 1;
		}
		return result;
	}

	/**
	 * Snapshot array of the servers stored at the time of the call, in HashMap order. It is empty,
	 * never null, when there are no servers.
	 */
	@Override
	public TransmitterDevice[] getTxDevices() {
		return servers.values().toArray(new TransmitterDevice[0]);
	}

	@Override
	public RxDevice[] getRxDevices() {
		return userStations.values().toArray(new RxDevice[0]);
	}

	@Override
	public DeviceInfo[] getTargets() {
		return targets.values().toArray(new DeviceInfo[0]);
	}

	@Override
	public Device[] getPresets() {
		return modules.values().toArray(new Device[0]);
	}

	@Override
	public PollingEntry[] getPollings() {
		return new PollingEntry[0];
	}

	/**
	 * Sets the managed flag on the caller's object before storing it. A server with an id already
	 * present replaces the old entry.
	 */
	@Override
	public TransmitterDevice addDevice(TransmitterDevice server) {
		server.setManaged(true);
		servers.put(server.getId(), server);
		return server;
	}

	@Override
	public RxDevice addLegacyDevice(RxDevice userStation) {
		userStation.setManaged(true);
		userStations.put(userStation.getId(), userStation);
		return userStation;
	}

	/**
	 * A blank id is filled from nextTargetId, while a non-blank id is kept as given. Adding a
	 * second target with an existing id therefore silently replaces the first one.
	 */
	@Override
	public DeviceInfo addTarget(DeviceInfo target) {
		if(target.isBlankId() == true ) {
			target.setId(nextTargetId());
		}
		targets.put(target.getId(), target);
		return target;
	}

	/**
	 * Same rule as addTarget, using the module counter: only a blank id is replaced.
	 */
	@Override
	public Device addTvwall(Device module) {
		if(module.isBlankId() == true) {
			module.setId(nextModuleId());
		}
		modules.put(module.getId(), module);
		return module;
	}

	@Override
	public PollingEntry addPresetPolling(PollingEntry item) {
		return null;
	}

	/**
	 * Plain put, so an unknown id is inserted. Unlike addDevice, this does not call setManaged, so
	 * the flag is whatever the passed object already has.
	 */
	@Override
	public TransmitterDevice modifyDevice(TransmitterDevice server) {
		servers.put(server.getId(), server);
		return server;
	}

	@Override
	public RxDevice modifyLegacyDevice(RxDevice userStation) {
		userStations.put(userStation.getId(), userStation);
		return userStation;
	}

	@Override
	public DeviceInfo modifyTarget(DeviceInfo target) {
		targets.put(target.getId(), target);
		return target;
	}

	@Override
	public Device savePreset(Device module) {
		modules.put(module.getId(), module);
		return module;
	}

	@Override
	public PollingEntry modifyPresetPolling(PollingEntry item) {
		return null;
	}


	@Override
	public int updatePollingState(int left, int right) {
		return 0;
	}


	/**
	 * Returns 1 if a server was removed, 0 if the id was unknown. Targets built with this server's
	 * id keep it.
	 */
	@Override
	public int removeTxDevice(String serverId) {
		int result = 0;
		if( servers.remove(serverId) != null) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removeRxDevice(String userStationId) {
		int result = 0;
		if( userStations.remove(userStationId) != null) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removeTarget(String targetId) {
		int result = 0;
		if( targets.remove(targetId) != null) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removePreset(String moduleId) {
		int result = 0;
		if( modules.remove(moduleId) != null ) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removePolling(String itemId) {
		return 0;
	}

	/**
	 * Returns whatever setUserSettings stored under this key, or null if nothing was stored.
	 */
	@Override
	public UserSettings getUserSettings(String group) {
		return handlers.get(group);
	}

	@Override
	public void setUserSettings(String key, UserSettings handler) {
		this.handlers.put(key, handler);
	}

	/**
	 * Returns the live map, not a copy, so callers that change it change the store's permission
	 * data directly.
	 */
	@Override
	public Map<String, PermissionData> getAllUserDetails() {
		return userPermData;
	}

	@Override
	public Map<String, PermissionData> getAllGroupDetails() {
		return groupPermData;
	}

	/**
	 * Creates an empty PermissionData for a user the first time one is needed, then replaces its
	 * target permission data with permData.
	 */
	@Override
	public void saveUserPermData(String userId, TargetPermData permData) {
		PermissionData data = this.userPermData.get(userId);
		if(data == null) {
			data = new PermissionData();
			this.userPermData.put(userId, data);
		}
		data.setTargetPermData(permData);
	}

	/**
	 * Group counterpart of saveUserPermData, working on groupPermData with the same lazy creation.
	 */
	@Override
	public void saveGroupPermissions(String groupId, TargetPermData permData) {
		PermissionData data = this.groupPermData.get(groupId);
		if( data == null ) {
			data = new PermissionData();
			this.groupPermData.put(groupId, data);
		}
		data.setTargetPermData(permData);
	}

	/**
	 * Writes each user pair and then each group pair as a target-group permission under the id
	 * passed as target, through setUgroupPermission and setUserPermission. Any holder without
	 * permission data gets an entry created first.
	 */
	@Override
	public void setGroupPermissions(String target, PermissionRecord permData) {
		for (Map.Entry<String, RowColumn> entry : permData.getUserPermPairs().entrySet()) {
			this.setUgroupPermission(entry.getKey(), target, (Perm) entry.getValue());
		} 
		
		for (Map.Entry<String, RowColumn> entry : permData.getUgroupPermPairs().entrySet()) {
			this.setUserPermission(entry.getKey(), target, (Perm) entry.getValue());
		} 
	}

	/**
	 * Builds a PermissionRecord from two passes, first over users and then over groups. Each pass
	 * walks every holder's target-permission map and puts the matching Perm into the result's user
	 * or group pair map, keyed by the holder's id. The result's pair maps are filled in place
	 * through their getters.
	 */
	@Override
	public PermissionRecord loadPermissions(String target,  TableDef userTable,
			String userTableQuery, TableDef userGroupTable,
			String userGroupTableQuery) {
		PermissionRecord result = new PermissionRecord();
		Map<String, RowColumn> userPerm = result.getUserPermPairs();
				
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, RowColumn> e: data.getTargetPermData().getTargetPerms().entrySet()) {
				if( e.getKey().equals(target)) {
					userPerm.put(key, e.getValue());
				}
			}
		} 
		
		Map<String, RowColumn> ugroupPerm = result.getUgroupPermPairs();
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, RowColumn> e: data.getTargetPermData().getTargetPerms().entrySet()) {
				if( e.getKey().equals(target)) {
					ugroupPerm.put(key, e.getValue());
				}
			}
		} 
		
		return result;
	}

	/**
	 * Counterpart of setGroupPermissions that writes each pair as a plain target permission, through
	 * setTargetPermission and setGroupPermission, rather than as a target-group permission.
	 */
	@Override
	public void setUserPermissions(String target, PermissionRecord permData) {
		for (Map.Entry<String, RowColumn> entry : permData.getUserPermPairs().entrySet()) {
			this.setTargetPermission(entry.getKey(), target, (Perm) entry.getValue());
		} 
		
		for (Map.Entry<String, RowColumn> entry : permData.getUgroupPermPairs().entrySet()) {
			this.setGroupPermission(entry.getKey(), target, (Perm) entry.getValue());
		} 
	}

	/**
	 * Same two-pass scan as loadPermissions, but over each holder's target-group permission map.
	 * It gathers the user and group pairs held for the target group id.
	 */
	@Override
	public PermissionRecord loadTargetPermissions(String id) {
		PermissionRecord result = new PermissionRecord();
		Map<String, RowColumn> userPerm = result.getUserPermPairs();
				
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, RowColumn> e: data.getTargetPermData().getTargetGroupPerms().entrySet()) {
				if( e.getKey().equals(id)) {
					userPerm.put(key, e.getValue());
				}
			}
		} 
		
		Map<String, RowColumn> ugroupPerm = result.getUgroupPermPairs();
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, RowColumn> e: data.getTargetPermData().getTargetGroupPerms().entrySet()) {
				if( e.getKey().equals(id)) {
					ugroupPerm.put(key, e.getValue());
				}
			}
		} 
		
		return result;
	}

	/**
	 * Removes the target key from every user's and every group's target-permission map. Holders
	 * that have no permission for it are left unchanged.
	 */
	@Override
	public void deleteTargetPermissions(String targetId) {
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			entry.getValue().getTargetPermData().getTargetPerms().remove(targetId);
		}
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			entry.getValue().getTargetPermData().getTargetPerms().remove(targetId);
		} 
	}

	/**
	 * Target-group counterpart of deleteTargetPermissions, removing tGroupId from every holder's
	 * target-group map.
	 */
	@Override
	public void deleteTgpPermissions(String tGroupId) {
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			entry.getValue().getTargetPermData().getTargetGroupPerms().remove(tGroupId);
		}
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			entry.getValue().getTargetPermData().getTargetGroupPerms().remove(tGroupId);
		} 
	}

	/**
	 * Drops the group's whole PermissionData, target and target-group permissions together.
	 */
	@Override
	public void deleteGroupPermissions(String groupId) {
		groupPermData.remove(groupId);
	}

	@Override
	public void deleteUserPermissions(String userId) {
		userPermData.remove(userId);
	}

	/**
	 * Returns the TargetPermData of the user's PermissionData, creating and storing an empty
	 * PermissionData first if the user has none. The set*Perm methods write through the returned
	 * object.
	 */
	private TargetPermData getOrCreateUserPermData(String userId) {
		PermissionData data  = userPermData.get(userId);
		if( data == null ) {
			data = new PermissionData();
			userPermData.put(userId, data);
		}
		return data.getTargetPermData();
	}

	/**
	 * Group version of getOrCreateUserPermData, backed by groupPermData.
	 */
	private TargetPermData getOrCreateGroupPermData(String groupId) {
		PermissionData data  = groupPermData.get(groupId);
		if( data == null ) {
			data = new PermissionData();
			groupPermData.put(groupId, data);
		}
		return data.getTargetPermData();
	}


	/**
	 * The permission is recorded inside the group's stored PermissionData through the helper, so
	 * it shows up in getAllGroupDetails without a separate put.
	 */
	@Override
	public void setGroupPermission(String groupId, String targetId, Perm perm) {
		TargetPermData data = getOrCreateGroupPermData(groupId);
		data.setPerm(targetId, perm);
	}


	/**
	 * Creates the user's permission data on first use, then sets one target permission.
	 */
	@Override
	public void setTargetPermission(String userId, String targetId, Perm perm) {
		TargetPermData data = getOrCreateUserPermData(userId);
		data.setPerm(targetId, perm);
	}


	/**
	 * Group-level target-group permission, recorded in groupPermData through
	 * getOrCreateGroupPermData.
	 */
	@Override
	public void setUserPermission(String groupId, String tgroupId, Perm perm) {
		TargetPermData data = getOrCreateGroupPermData(groupId);
		data.setGroupPerm(tgroupId, perm);
	}


	/**
	 * User-level target-group permission. setGroupPermissions calls this once for every user pair.
	 */
	@Override
	public void setUgroupPermission(String userId, String tgroupId, Perm perm) {
		TargetPermData data = getOrCreateUserPermData(userId);
		data.setGroupPerm(tgroupId, perm);
	}

	@Override
	public RxGroup[] listRxGroups() {
		return deviceGroups.values().toArray(new RxGroup[0]);
	}

	@Override
	public RxGroup getRxGroup(String id) {
		return this.deviceGroups.get(id);
	}

	/**
	 * A blank id is filled from the pool counter, and a given id is kept. An existing group with
	 * the same id is replaced.
	 */
	@Override
	public RxGroup addRxGroup(RxGroup group) {
		if(group.isBlankId() == true) {
			group.setId(nextPoolId());
		}
		this.deviceGroups.put(group.getId(), group);
		return group;
	}	
	
	@Override
	public RxGroup updateRxGroup(RxGroup group) {
		return null;
	}	
	
	/**
	 * Returns 1 if the device group existed, 0 otherwise. The user stations it listed are not
	 * touched.
	 */
	@Override
	public int removeRxGroup(String id) {
		int result = 0;
		if( deviceGroups.remove(id) != null) {
			result = 1;
		}
		
		return result;
	}

	/**
	 * Resolves the group's member ids to stored user stations. An unknown group gives an empty
	 * array.
	 */
	@Override
	public RxDevice[] listRxGroupDevices(String id) {
		RxGroup group = this.deviceGroups.get(id);
		if( group == null) {
			return new RxDevice[0];
		}
		
		int i = 0;
		String[] ids = group.getMemberIds();
		// The array is sized for every member id, and i counts the ids that resolved to a user
		// station. Ids with no user station are skipped.
		RxDevice[] result = new RxDevice[ids.length];
		for(String userStationId: ids) {
			RxDevice userStation = this.findRxDevice(userStationId);
			if( userStation != null ) {
				result[i++] = userStation;
			}
		}
		// Trims the unused tail. With member ids [a, b, c] where b is not stored, result holds [a,
		// c, null], i is 2, and the copy returned is [a, c].
		return Arrays.copyOf(result, i);
	}


	@Override
	public DeviceRecord[] listTargetGroups() {
		return schedules.values().toArray(new DeviceRecord[0]);
	}

	@Override
	public DeviceRecord getTargetGroup(String id) {
		return this.schedules.get(id);
	}

	/**
	 * Schedule ids come from the schedule counter only when blank. An existing schedule with the
	 * same id is replaced.
	 */
	@Override
	public DeviceRecord addTargetGroup(DeviceRecord schedule) {
		if( schedule.isBlankId() == true ) {
			schedule.setId(nextScheduleId());
		}
		this.schedules.put(schedule.getId(), schedule);
		return schedule;
	}

	@Override
	public int removeTargetGroup(String id) {
		int result = 0;
		
		if( schedules.remove(id) != null ) {
			result = 1;
		}
		return result;
	}

	/**
	 * Returns null for an unknown schedule, not an empty array. For a known schedule it returns
	 * the record's own member id array.
	 */
	@Override
	public String[] listTargetGroupMembers(String id) {
		DeviceRecord record = schedules.get(id);
		if( record == null) {
			return null;
		}
		return record.getMemberIds();
	}

	@Override
	public DeviceRecord updateTargetGroup(DeviceRecord schedule) {
		return null;
	}

	@Override
	public int removeTargetFromGroup(String start, String end) {
		return 1;
	}

	@Override
	public DeviceRecord addTargetToGroup(String start, String end) {
		return null;
	}

	/**
	 * Returns null for a missing id. getUser throws instead, so the two lookups must be
	 * handled differently by callers.
	 */
	@Override
	public RxDevice findRxDevice(String id) {
		return this.userStations.get(id);
	}

	@Override
	public DeviceInfo findTarget(String id) {
		return this.targets.get(id);
	}

	@Override
	public TransmitterDevice findTxDevice(String id) {
		return this.servers.get(id);
	}

	@Override
	public Device getPreset(String id) {
		return this.modules.get(id);
	}

	@Override
	public PollingEntry getPolling(String id) {
		return null;
	}

	/**
	 * Appends the event to the tail of pendingEvents and hands the same object back.
	 */
	@Override
	public BaseEvent handleEvent(BaseEvent event) {
		this.pendingEvents.add(event);
		return event;
	}

	/**
	 * Collects the groupId of every link for this user. The HashSet removes duplicates, so the
	 * array order is not fixed, and a user with no links gets an empty array.
	 */
	@Override
	public String[] getUserGroupIds(String id) {
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < userGroupLinks.size(); ++i) {
			MethodLockA ids = userGroupLinks.get(i);
			if( ids.userId.equals(id) == true) {
				set.add(ids.groupId);
			}
		}
		return set.toArray(new String[0]);
	}

	/**
	 * Replaces all group links of one user: the same in-place removal loop as setGroupMembers,
	 * then one new link per entry of groups. Unlike setGroupMembers, it does not skip null entries
	 * and does not update any UserGroup member list.
	 */
	@Override
	public void setUserGroups(String userId, String[] groups) {
		for(int i = 0; i < userGroupLinks.size(); ) {
			if( userGroupLinks.get(i).userId.equals(userId) == true) {
				userGroupLinks.remove(i);
				continue;
			}
			++i;
		}
		
		// A null groups array throws NullPointerException here, after the user's old links have
		// already been removed.
		for(int i = 0; i < groups.length; ++i) {
			userGroupLinks.add(new MethodLockA(this, userId, groups[i]));
		}	
	}

	@Override
	public PermissionData getUserDetail(String id) {
		return this.userPermData.get(id);
	}

	@Override
	public void startup() {
		
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Replaces every group link of one target. The removal loop advances only when nothing is
	 * removed, then one MethodLockA is appended per group id, duplicates included.
	 */
	@Override
	public void setTargetGroups(String targetId, String[] groups) {
		for(int i = 0; i < targetGroupLinks.size(); ) {
			if( targetGroupLinks.get(i).userId.equals(targetId) == true) {
				targetGroupLinks.remove(i);
				continue;
			}
			++i;
		}
		
		for(int i = 0; i < groups.length; ++i) {
			targetGroupLinks.add(new MethodLockA(this, targetId, groups[i]));
		}
	}

	/**
	 * Group ids linked to the target, de-duplicated through a HashSet. An unknown target gives an
	 * empty array.
	 */
	@Override
	public String[] listTargetGroupIds(String id) {
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < targetGroupLinks.size(); ++i) {
			MethodLockA ids = targetGroupLinks.get(i);
			if( ids.userId.equals(id) == true) {
				set.add(ids.groupId);
			}
		}
		return set.toArray(new String[0]);
	}

	/**
	 * Appends the entry to pendingLogs in call order.
	 */
	@Override
	public void addLog(LogEntry logEntry) {
		this.pendingLogs.add(logEntry);
	}

	@Override
	public LogCursor<LogEntry> queryLogs(LogFilter selection,
			int eventTypeMask, int start, int range) {
		return null;
	}

	@Override
	public int clearLogs(LogEntry last, Date dateTime) {
		return 0;
	}
	
	/**
	 * Free-form key to value settings. saveSetting overwrites an existing key, and getSetting
	 * returns null for a key that was never set.
	 */
	private Map<String, String> settings = new HashMap<String, String>();

	@Override
	public String getSetting(String key) {
		return this.settings.get(key);
	}

	@Override
	public void saveSetting(String key, String value) {
		this.settings.put(key, value);
	}

	@Override
	public void savePortSetting(String id, String data) {
		
	}

	@Override
	public void backupDatabase(String id, OutputStream requestGuid) {
		
	}

	@Override
	public void restoreDatabase(String devices, InputStream os, String users,
			String poolGroups, String schedules, boolean async) {
		
	}

	@Override
	public RxGroup getRxGroupByDeviceId(String id) {
		return null;
	}


	@Override
	public void setTargetGroupMembers(String deviceId, String[] tags) {
	}


	@Override
	public String[] getFavoriteTargets(String str) {
		return null;
	}

	@Override
	public int addFavorite(String key1, String key2) {
		return 0;
	}

	@Override
	public int updateFavorite(String obj, String condition) {
		return 0;
	}


	@Override
	public String[] getFavoriteGroups(String id) {
		return null;
	}


	@Override
	public void keepLogsForDays(int readonly) {
		
	}


	@Override
	public void keepLogRecords(int writeThrough) {
		
	}

	@Override
	public void savePresetPermissions(String key, SettingsFilter data) {
		presetPermissions.put(key, data);
	}

	@Override
	public void saveDevicePermissions(String key, PermissionSet data) {
		devicePermissions.put(key, data);
	}

	@Override
	public void saveAllPermissions(String key, PermissionData data) {
		
	}

	@Override
	public void savePermissionData(String key, PermissionData data) {
		
	}

	@Override
	public void saveSettingRecord(String key, String field, boolean on) {
		
	}

	@Override
	public long recordPassword(String key, String field) {
		return 0;
	}

	@Override
	public ResultCode isPasswordReused(String id, String command, int timeout) {
		return null;
	}

	@Override
	public void clearLogs(String key) {
		
	}
	
	@Override
	public void countLogsBySeverity(EventCounts timers) {
		
	}


	@Override
	public void backupLogDatabase(String id, OutputStream output) {
		
	}


	@Override
	public void restoreLogDatabase(String id, InputStream input) {
		
	}


	@Override
	public long getLastPasswordChange(String id) {
		return 0;
	}

	@Override
	public void saveTargetPermissions(String deviceId, PermissionRecord permData) {
		
	}

	@Override
	public ArrayList<Object[]> listRxGroupMemberRows() {
		return null;
	}

	@Override
	public UserEventCounts[] listLogCheckpoints() {
		return null;
	}

	@Override
	public UserEventCounts getLogCheckpoint(String sid) {
		return null;
	}

	@Override
	public ResultCode saveLogCheckpoint(UserEventCounts data) {
		return null;
	}

	@Override
	public ResultCode clearLogCheckpoint() {
		return null;
	}


	@Override
	public int removeFavorite(String src, String dest) {
		return 0;
	}


	@Override
	public TargetRedundancy getRedundancyConfig() {
		return null;
	}

	@Override
	public void setRedundancyConfig(TargetRedundancy config) {
	}


	@Override
	public TargetRedundancy getTargetRedundancy(String id) {
		return null;
	}


	@Override
	public void setOpenWizard(String id, boolean enabled) {
	}


	@Override
	public void setUserStatus(String id, int priority) {
	}


	@Override
	public void clearUserStatusBit() {
	}

	/**
	 * Like getAllUsers and getAllGroups, this returns null rather than an empty array when no switch is
	 * stored.
	 */
	@Override
	public SwitchInfo[] listSwitches() {
		if(switches.size() == 0) return null;
		return switches.values().toArray(new SwitchInfo[0]);
	}

	@Override
	@SneakyThrows
	public SwitchInfo getSwitch(String id) {
		SwitchInfo sw = switches.get(id);
		if(sw == null) {
			throw new ManagerException(ResultCode.SWITCH_NOT_FOUND);
		}
		return sw;	}

	/**
	 * Unlike addTarget, this assigns a new id even when the switch already has one, and then
	 * stores it under that id.
	 */
	@Override
	public SwitchInfo addSwitch(SwitchInfo sw) {
		sw.setId(nextUserId());
		switches.put(sw.getId(), sw);
		return sw;
	}

	/**
	 * Plain put keyed by the switch's own id, so an unknown id is inserted rather than rejected.
	 */
	@Override
	public SwitchInfo addOrUpdateDiTrigger(SwitchInfo sw) {
		switches.put(sw.getId(), sw);
		return sw;
	}

	/**
	 * Returns 1 if the switch was stored and is now removed, 0 otherwise.
	 */
	@Override
	public int deleteSwitch(String id) {
		int result = 0;
		if( switches.remove(id) != null ) {
			result = 1;
		}
		return result;
	}


	@Override
	public NotificationSetting[] listEvents(String param) {
		return null;
	}


	@Override
	public int addEvent(NotificationSetting rule) {
		return - 1;
	}


	@Override
	public NotificationRecord[] listDiTriggers(String deviceId) {
		return null;
	}


	@Override
	public int deleteDiTriggers(List<Integer> ids) {
		return -1;
	}


	@Override
	public int[] executeNotificationBatch(List<String> sqls) {
		return null;
	}


	@Override
	public int insertDefaultNotifications() {
		return - 1 ;
	}


	@Override
	public List<Integer> insertDiTriggers(List<NotificationRecord> slots) {
		return null;
	}


	@Override
	public int updateDiTrigger(NotificationRecord except) {
		return -1;
	}


	@Override
	public int addDiTrigger(NotificationRecord slot) {
		return -1;
	}


	@Override
	public ResultCode saveDeviceData(DeviceBase2 clone, String fileName, byte[] fileData) {
		return null;
	}


	@Override
	public void exportAlarmSounds() {
	}


	@Override
	public byte[] getUserDeviceData(String deviceId, String fileName, int block) {
		return new byte[0];
	}


	@Override
	public ResultCode saveUserDeviceData(String deviceId, String fileName, int block,
			byte[] data) {
		return null;
	}


	@Override
	public byte[] transferUserData(String type, int id, DeviceBase2 device,
			DeviceBase2 switchDevice) {
		return null;
	}


	@Override
	public int setRedundancyExtension(String key, String field) {
		return 100;
	}


	@Override
	public String takePortChangeFlag() {
		return null;
	}


	@Override
	public String getItemName(String id) {
		return null;
	}


	@Override
	public DeviceConfig[] listDevices() {
		return null;
	}


	@Override
	public DeviceConfig getVmcnDevice(String deviceId) {
		return null;
	}


	@Override
	public DeviceConfig addDevice(DeviceConfig config) {
		return null;
	}


	@Override
	public DeviceConfig updateDevice(DeviceConfig config) {
		return null;
	}


	@Override
	public int deleteDevice(String deviceId) {
		return 0;
	}


	@Override
	public HashMap<String, HashMap<String, String>> getDeviceAttributes(
			List<String> fields) {
		return null;
	}


	@Override
	public int saveDeviceAttributes(List<HashMap<String, String>> lists) {
		return 0;
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getUserPassword(String name) {
		User user = getUserByName(name);
		return user == null ? null : user.getPassword();
	}

	@Override
	public String getUserDescription(String name) {
		User user = getUserByName(name);
		return user == null ? null : user.getDescription();
	}

	@Override
	public int countUserRecords(String name) {
		int count = 0;
		for(User user : users.values()) {
			if( user.getName().equals(name) ) {
				++count;
			}
		}
		return count;
	}

	@Override
	public int getGroupCount(String name) {
		int count = 0;
		for(UserGroup group : groups.values()) {
			if( group.getName().equals(name) ) {
				++count;
			}
		}
		return count;
	}

	@Override
	public PermissionSet loadDevicePermissions(String deviceId) {
		return devicePermissions.get(deviceId);
	}

	@Override
	public SettingsFilter loadPresetPermissions(String presetId) {
		return presetPermissions.get(presetId);
	}

	@Override
	public IntStringDevice[] listLocations() {
		return locations.values().toArray(new IntStringDevice[0]);
	}

	@Override
	public IntStringDevice findLocation(String deviceId) {
		return locations.get(deviceId);
	}

	/**
	 * Like addTarget, only a blank id is replaced, here from the location counter.
	 */
	@Override
	public IntStringDevice addLocation(IntStringDevice device) {
		if(device.isBlankId() == true) {
			device.setId(Integer.toString(locationIdCounter++));
		}
		locations.put(device.getId(), device);
		return device;
	}

	@Override
	public IntStringDevice updateLocation(IntStringDevice device) {
		locations.put(device.getId(), device);
		return device;
	}

	@Override
	public int deleteLocation(String locationId) {
		return locations.remove(locationId) != null ? 1 : 0;
	}

	@Override
	public Schedule[] listSchedules() {
		return presetSchedules.values().toArray(new Schedule[0]);
	}

	/**
	 * The schedule's index is always taken from the preset schedule counter.
	 */
	@Override
	public Schedule addSchedule(Schedule s) {
		s.SchdIndex = presetScheduleCounter++;
		presetSchedules.put(s.SchdIndex, s);
		return s;
	}

	@Override
	public Schedule updateSchedule(Schedule s) {
		presetSchedules.put(s.SchdIndex, s);
		return s;
	}

	@Override
	public int deleteSchedule(int schdIndex) {
		return presetSchedules.remove(schdIndex) != null ? 1 : 0;
	}
}
