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
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.UserEventCounts;
import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.switches.Switch;

import app.event.PresetPollingColumns;
import app.event.LogEntry;
import app.event.BaseEvent;

import app.vm.DeviceConfig;

import notification.Rule;
import notification.Slot;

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
	 * Holds the UserSettings objects passed to setHandler, under the key given there, and serves
	 * them back through getHandler.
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
	 * One Connection2 per target and group pairing, read through its targetId and groupId fields.
	 * setTargetGroups and getTargetGroups handle it the same way as the user links.
	 */
	private final List<Connection2> targetGroupLinks = new ArrayList<Connection2>();
	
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
	
	/**
	 * Servers keyed by id. addServer marks each one as managed before storing it.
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
	 * Permission data per user id and per group id. Entries are created lazily by setUserPermData,
	 * setGroupPermData and the private getOrCreate helpers, so a user with no permissions has no
	 * entry at all.
	 */
	private final Map<String, PermissionData> userPermData = new HashMap<String, PermissionData>();
	private final Map<String, PermissionData> groupPermData = new HashMap<String, PermissionData>();

	/**
	 * Device groups keyed by pool id. getGroupUserStations resolves their member ids against
	 * userStations.
	 */
	private final Map<String, RxGroup> deviceGroups = new HashMap<String, RxGroup>();
	private final Map<String, DeviceRecord> schedules = new HashMap<String, DeviceRecord>();
	
	/**
	 * Events appended by enqueueEvent in arrival order. It is a FIFO queue, so the oldest event
	 * sits at the head.
	 */
	private final Queue<BaseEvent> pendingEvents = new ArrayQueue<BaseEvent>();
	
	private final Map<String, Switch> switches = new HashMap<String, Switch>();
	
	/**
	 * Loads a fixed set of servers, user stations and targets, then builds one PermissionData and
	 * hands it to applyPermData and applyPermDataUpdate.
	 */
	@Override
	public void populateSampleData() {
		// If anything in this block throws ManagerException, the stack trace is printed and the
		// remaining steps are skipped. Objects added before the failure stay in the maps.
		try {
		final TransmitterDevice server1 = new TransmitterDevice("1a1b1c1d00010000", "Server1", "This is a server1", "", 1, "192.168.1.1", 0xff, 256, "A0:A1:A2:A3:A4:A5", "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1, "Edid=1");
		final TransmitterDevice server2 = new TransmitterDevice("1a1b1c1d00020000", "Server2", "This is a server2", "", 1, "192.168.1.2", 0xff, 256, "B1:A1:A2:A3:A4:A5", "192.168.1.250", "192.168.1.251", 20, 16, 200, 20, 0, 1, "Edid=1");
		
		// addServer keys each server by the id passed to its constructor, so calling this method
		// twice replaces these entries rather than adding copies.
		this.addServer(server1);
		this.addServer(server2);
		
		this.addUserStation(new RxDevice("2a1b1c1d00010000", "User Station1", "This is a user station1", "", 1, "192.168.1.3", 0xff, 512, "B1:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1"));
		this.addUserStation(new RxDevice("2a1b1c1d00020000", "User Station2", "This is a user station2", "", 1, "192.168.1.5", 0xff, 512, "B2:A1:A2:A3:A4:A5", "192.168.1.2", "192.168.1.2", "192.168.1.2"));
		this.addUserStation(new RxDevice("2a1b1c1d00030000", "User Station3", "This is a user station1", "", 1, "192.168.1.77", 0xff, 512, "B3:A1:A2:A3:A4:A5", "192.168.1.1", "192.168.1.1", "192.168.1.1"));
		this.addUserStation(new RxDevice("2a1b1c1d00040000", "User Station4", "This is a user station2", "", 1, "192.168.1.88", 0xff, 512, "B4:A1:A2:A3:A4:A5", "192.168.1.2", "192.168.1.2", "192.168.1.2"));


		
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
	
		// This PermissionData is passed only to applyPermData and applyPermDataUpdate. It is not
		// placed in userPermData, so getUserPermData("1") does not return it.
		PermissionData permData = new PermissionData();
		permData.setTGroupPerm("1a1b1c1d00010000", new Perm((byte) 9));
		permData.setTGroupPerm("3a1b1c1d00010000", new Perm((byte) 0));
		permData.setTargetPerm("1", new Perm((byte) 9));
		this.applyPermData("1", permData);
		this.applyPermDataUpdate("1", permData);
		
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
		if(containsUserName(user.getName()) == true) {
			throw new ManagerException(ResultCode.USER_DUPLICATES);
		}
		user.setId(nextUserId());
		users.put(user.getId(), user);
		return user;
	}

	/**
	 * Replaces the group's whole membership. The old links for groupId are dropped first, and then
	 * one link is appended per non-null user id. An unknown groupId raises GROUP_NOT_EXIST from
	 * getGroupById before any link is touched.
	 */
	@Override
	public void setGroupMembers(String groupId, String[] users) throws ManagerException {
		UserGroup group = getGroupById(groupId);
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
		if(containsUserId(user.getId()) == false) {
			throw new ManagerException(ResultCode.USER_NOT_EXIST);
		}
		String id = getUserIdByName(user.getName());
		if( id != user.getId() && id != null) {
			throw new ManagerException(ResultCode.NAME_DUPLICATES);
		}

		users.put(user.getId(), user);
		return user;
	}
	
	@Override
	public boolean containsUserId(String userId) {
		return users.containsKey(userId);
	}

	@Override
	public boolean containsUserName(String userName) {
		boolean contains = false;
		for(User user : users.values()) {
			if( user.getName() == userName) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public boolean containsGroupName(String groupName) {
		boolean contains = false;
		for(UserGroup group : groups.values()) {
			if(group.getName() == groupName) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	@Override
	public boolean containsGroupId(String groupId) {
		return groups.containsKey(groupId);
	}

	/**
	 * Collects every userId linked to groupId. The HashSet removes duplicate links, and the order
	 * of the returned array is not fixed. An unknown group gives an empty array, not null.
	 */
	@Override
	public String[] getMembersOfGroup(String groupId) {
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
	public User getUserById(String userId) {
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
	@Override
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
	 * are left in place, and removeUserPerm clears the permissions separately.
	 */
	@Override
	public int removeUser(String userId) {
		int result = 0;
		if( users.remove(userId) != null) {
			result = 1;
		}
		
		return result;
	}

	/**
	 * Returns null rather than an empty array when there are no users, so callers must check for
	 * null before iterating. getServers and the other device getters return empty arrays instead.
	 */
	@Override
	public User[] getUsers() {
		if(users.size() == 0) return null;
		return users.values().toArray(new User[0]);
	}

	/**
	 * First group whose name equals groupName, or null if none does. updateGroup uses it to check
	 * that the name belongs to no other group.
	 */
	@Override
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
	 * As with getUsers, an empty store yields null, not an empty array.
	 */
	@Override
	public UserGroup[] getGroups() {
		if(groups.size() == 0) return null;
		return groups.values().toArray(new UserGroup[0]);
	}

	@Override
	@SneakyThrows
	public UserGroup getGroupById(String groupId) {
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
		if(containsGroupName(group.getName()) == true) {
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
		if(containsGroupId(group.getId()) == false) {
			throw new ManagerException(ResultCode.USER_NOT_EXIST);
		}
		String id = getGroupIdByName(group.getName());
		if( id != group.getId() && id != null) {
			throw new ManagerException(ResultCode.NAME_DUPLICATES);
		}

		groups.put(group.getId(), group);
		return group;
	}

	/**
	 * Only the groups entry is removed. Membership links and groupPermData for this id stay until
	 * setGroupMembers, setUserGroups or removeGroupPerm changes them.
	 */
	@Override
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
	public TransmitterDevice[] getServers() {
		return servers.values().toArray(new TransmitterDevice[0]);
	}

	@Override
	public RxDevice[] getUserStations() {
		return userStations.values().toArray(new RxDevice[0]);
	}

	@Override
	public DeviceInfo[] getTargets() {
		return targets.values().toArray(new DeviceInfo[0]);
	}

	@Override
	public Device[] getModules() {
		return modules.values().toArray(new Device[0]);
	}

	@Override
	public PollingEntry[] getItems() {
		return new PollingEntry[0];
	}

	/**
	 * Sets the managed flag on the caller's object before storing it. A server with an id already
	 * present replaces the old entry.
	 */
	@Override
	public TransmitterDevice addServer(TransmitterDevice server) {
		server.setManaged(true);
		servers.put(server.getId(), server);
		return server;
	}

	@Override
	public RxDevice addUserStation(RxDevice userStation) {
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
	public Device addModule(Device module) {
		if(module.isBlankId() == true) {
			module.setId(nextModuleId());
		}
		modules.put(module.getId(), module);
		return module;
	}

	@Override
	public PollingEntry addItem(PollingEntry item) {
		return null;
	}

	/**
	 * Plain put, so an unknown id is inserted. Unlike addServer, this does not call setManaged, so
	 * the flag is whatever the passed object already has.
	 */
	@Override
	public TransmitterDevice updateServer(TransmitterDevice server) {
		servers.put(server.getId(), server);
		return server;
	}

	@Override
	public RxDevice updateUserStation(RxDevice userStation) {
		userStations.put(userStation.getId(), userStation);
		return userStation;
	}

	@Override
	public DeviceInfo updateTarget(DeviceInfo target) {
		targets.put(target.getId(), target);
		return target;
	}

	@Override
	public Device updateModule(Device module) {
		modules.put(module.getId(), module);
		return module;
	}

	@Override
	public PollingEntry updateItem(PollingEntry item) {
		return null;
	}


	@Override
	public int computeRank(int left, int right) {
		return 0;
	}


	/**
	 * Returns 1 if a server was removed, 0 if the id was unknown. Targets built with this server's
	 * id keep it.
	 */
	@Override
	public int removeServer(String serverId) {
		int result = 0;
		if( servers.remove(serverId) != null) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removeUserStation(String userStationId) {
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
	public int removeModule(String moduleId) {
		int result = 0;
		if( modules.remove(moduleId) != null ) {
			result = 1;
		}
		return result;
	}

	@Override
	public int removeItem(String itemId) {
		return 0;
	}

	/**
	 * Returns whatever setHandler stored under this key, or null if nothing was stored.
	 */
	@Override
	public UserSettings getHandler(String group) {
		return handlers.get(group);
	}

	@Override
	public void setHandler(String key, UserSettings handler) {
		this.handlers.put(key, handler);
	}

	/**
	 * Returns the live map, not a copy, so callers that change it change the store's permission
	 * data directly.
	 */
	@Override
	public Map<String, PermissionData> getUserPerms() {
		return userPermData;
	}

	@Override
	public Map<String, PermissionData> getGroupPerms() {
		return groupPermData;
	}

	/**
	 * Creates an empty PermissionData for a user the first time one is needed, then replaces its
	 * target permission data with permData.
	 */
	@Override
	public void setUserPermData(String userId, TargetPermData permData) {
		PermissionData data = this.userPermData.get(userId);
		if(data == null) {
			data = new PermissionData();
			this.userPermData.put(userId, data);
		}
		data.setTargetPermData(permData);
	}

	/**
	 * Group counterpart of setUserPermData, working on groupPermData with the same lazy creation.
	 */
	@Override
	public void setGroupPermData(String groupId, TargetPermData permData) {
		PermissionData data = this.groupPermData.get(groupId);
		if( data == null ) {
			data = new PermissionData();
			this.groupPermData.put(groupId, data);
		}
		data.setTargetPermData(permData);
	}

	/**
	 * Writes each user pair and then each group pair as a target-group permission under the id
	 * passed as target, through setUserTGroupPerm and setGroupTGroupPerm. Any holder without
	 * permission data gets an entry created first.
	 */
	@Override
	public void grantPairs(String target, PermissionRecord permData) {
		for (Map.Entry<String, Perm> entry : permData.getUserPermPairs().entrySet()) {
			this.setUserTGroupPerm(entry.getKey(), target, entry.getValue());
		} 
		
		for (Map.Entry<String, Perm> entry : permData.getUgroupPermPairs().entrySet()) {
			this.setGroupTGroupPerm(entry.getKey(), target, entry.getValue());
		} 
	}

	/**
	 * Builds a PermissionRecord from two passes, first over users and then over groups. Each pass
	 * walks every holder's target-permission map and puts the matching Perm into the result's user
	 * or group pair map, keyed by the holder's id. The result's pair maps are filled in place
	 * through their getters.
	 */
	@Override
	public PermissionRecord getPairsForTarget(String target,  TableDef userTable,
			String userTableQuery, TableDef userGroupTable,
			String userGroupTableQuery) {
		PermissionRecord result = new PermissionRecord();
		Map<String, Perm> userPerm = result.getUserPermPairs();
				
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, Perm> e: data.getTargetPerms().entrySet()) {
				if( e.getKey() == target) {
					userPerm.put(key, e.getValue());
				}
			}
		} 
		
		Map<String, Perm> ugroupPerm = result.getUgroupPermPairs();
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, Perm> e: data.getTargetPerms().entrySet()) {
				if( e.getKey() == target) {
					ugroupPerm.put(key, e.getValue());
				}
			}
		} 
		
		return result;
	}

	/**
	 * Counterpart of grantPairs that writes each pair as a plain target permission, through
	 * setUserTargetPerm and setGroupTargetPerm, rather than as a target-group permission.
	 */
	@Override
	public void revokePairs(String target, PermissionRecord permData) {
		for (Map.Entry<String, Perm> entry : permData.getUserPermPairs().entrySet()) {
			this.setUserTargetPerm(entry.getKey(), target, entry.getValue());
		} 
		
		for (Map.Entry<String, Perm> entry : permData.getUgroupPermPairs().entrySet()) {
			this.setGroupTargetPerm(entry.getKey(), target, entry.getValue());
		} 
	}

	/**
	 * Same two-pass scan as getPairsForTarget, but over each holder's target-group permission map.
	 * It gathers the user and group pairs held for the target group id.
	 */
	@Override
	public PermissionRecord getPairsForTGroup(String id) {
		PermissionRecord result = new PermissionRecord();
		Map<String, Perm> userPerm = result.getUserPermPairs();
				
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, Perm> e: data.getTGroupPerms().entrySet()) {
				if( e.getKey() == id) {
					userPerm.put(key, e.getValue());
				}
			}
		} 
		
		Map<String, Perm> ugroupPerm = result.getUgroupPermPairs();
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			PermissionData data = entry.getValue();
			String key = entry.getKey();
			for (Map.Entry<String, Perm> e: data.getTGroupPerms().entrySet()) {
				if( e.getKey() == id) {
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
	public void removeTargetPerms(String targetId) {
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			entry.getValue().getTargetPerms().remove(targetId);
		}
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			entry.getValue().getTargetPerms().remove(targetId);
		} 
	}

	/**
	 * Target-group counterpart of removeTargetPerms, removing tGroupId from every holder's
	 * target-group map.
	 */
	@Override
	public void removeTGroupPerms(String tGroupId) {
		for (Map.Entry<String, PermissionData> entry : userPermData.entrySet()) {
			entry.getValue().getTGroupPerms().remove(tGroupId);
		}
		for (Map.Entry<String, PermissionData> entry : groupPermData.entrySet()) {
			entry.getValue().getTGroupPerms().remove(tGroupId);
		} 
	}

	/**
	 * Drops the group's whole PermissionData, target and target-group permissions together.
	 */
	@Override
	public void removeGroupPerm(String groupId) {
		groupPermData.remove(groupId);
	}

	@Override
	public void removeUserPerm(String userId) {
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
	 * it shows up in getGroupPerms without a separate put.
	 */
	@Override
	public void setGroupTargetPerm(String groupId, String targetId, Perm perm) {
		TargetPermData data = getOrCreateGroupPermData(groupId);
		data.setTargetPerm(targetId, perm);
	}


	/**
	 * Creates the user's permission data on first use, then sets one target permission.
	 */
	@Override
	public void setUserTargetPerm(String userId, String targetId, Perm perm) {
		TargetPermData data = getOrCreateUserPermData(userId);
		data.setTargetPerm(targetId, perm);
	}


	/**
	 * Group-level target-group permission, recorded in groupPermData through
	 * getOrCreateGroupPermData.
	 */
	@Override
	public void setGroupTGroupPerm(String groupId, String tgroupId, Perm perm) {
		TargetPermData data = getOrCreateGroupPermData(groupId);
		data.setTGroupPerm(tgroupId, perm);
	}


	/**
	 * User-level target-group permission. grantPairs calls this once for every user pair.
	 */
	@Override
	public void setUserTGroupPerm(String userId, String tgroupId, Perm perm) {
		TargetPermData data = getOrCreateUserPermData(userId);
		data.setTGroupPerm(tgroupId, perm);
	}

	@Override
	public RxGroup[] getDeviceGroups() {
		return deviceGroups.values().toArray(new RxGroup[0]);
	}

	@Override
	public RxGroup getDeviceGroup(String id) {
		return this.deviceGroups.get(id);
	}

	/**
	 * A blank id is filled from the pool counter, and a given id is kept. An existing group with
	 * the same id is replaced.
	 */
	@Override
	public RxGroup addDeviceGroup(RxGroup group) {
		if(group.isBlankId() == true) {
			group.setId(nextPoolId());
		}
		this.deviceGroups.put(group.getId(), group);
		return group;
	}	
	
	@Override
	public RxGroup updateDeviceGroup(RxGroup group) {
		return null;
	}	
	
	/**
	 * Returns 1 if the device group existed, 0 otherwise. The user stations it listed are not
	 * touched.
	 */
	@Override
	public int removeDeviceGroup(String id) {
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
	public RxDevice[] getGroupUserStations(String id) {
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
			RxDevice userStation = this.getUserStation(userStationId);
			if( userStation != null ) {
				result[i++] = userStation;
			}
		}
		// Trims the unused tail. With member ids [a, b, c] where b is not stored, result holds [a,
		// c, null], i is 2, and the copy returned is [a, c].
		return Arrays.copyOf(result, i);
	}


	@Override
	public DeviceRecord[] getSchedules() {
		return schedules.values().toArray(new DeviceRecord[0]);
	}

	@Override
	public DeviceRecord getSchedule(String id) {
		return this.schedules.get(id);
	}

	/**
	 * Schedule ids come from the schedule counter only when blank. An existing schedule with the
	 * same id is replaced.
	 */
	@Override
	public DeviceRecord addSchedule(DeviceRecord schedule) {
		if( schedule.isBlankId() == true ) {
			schedule.setId(nextScheduleId());
		}
		this.schedules.put(schedule.getId(), schedule);
		return schedule;
	}

	@Override
	public int removeSchedule(String id) {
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
	public String[] getScheduleMemberIds(String id) {
		DeviceRecord record = schedules.get(id);
		if( record == null) {
			return null;
		}
		return record.getMemberIds();
	}

	@Override
	public DeviceRecord updateSchedule(DeviceRecord schedule) {
		return null;
	}

	@Override
	public int countScheduleConflicts(String start, String end) {
		return 1;
	}

	@Override
	public DeviceRecord findSchedule(String start, String end) {
		return null;
	}

	/**
	 * Returns null for a missing id. getUserById throws instead, so the two lookups must be
	 * handled differently by callers.
	 */
	@Override
	public RxDevice getUserStation(String id) {
		return this.userStations.get(id);
	}

	@Override
	public DeviceInfo getTarget(String id) {
		return this.targets.get(id);
	}

	@Override
	public TransmitterDevice getServer(String id) {
		return this.servers.get(id);
	}

	@Override
	public Device getModule(String id) {
		return this.modules.get(id);
	}

	@Override
	public PollingEntry getItem(String id) {
		return null;
	}

	/**
	 * Appends the event to the tail of pendingEvents and hands the same object back.
	 */
	@Override
	public BaseEvent enqueueEvent(BaseEvent event) {
		this.pendingEvents.add(event);
		return event;
	}

	/**
	 * Collects the groupId of every link for this user. The HashSet removes duplicates, so the
	 * array order is not fixed, and a user with no links gets an empty array.
	 */
	@Override
	public String[] getGroupIdsOfUser(String id) {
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
	public PermissionData getUserPermData(String id) {
		return this.userPermData.get(id);
	}

	@Override
	public void open() {
		
	}

	@Override
	public void close() {
	}

	/**
	 * Replaces every group link of one target. The removal loop advances only when nothing is
	 * removed, then one Connection2 is appended per group id, duplicates included.
	 */
	@Override
	public void setTargetGroups(String targetId, String[] groups) {
		for(int i = 0; i < targetGroupLinks.size(); ) {
			if( targetGroupLinks.get(i).targetId.equals(targetId) == true) {
				targetGroupLinks.remove(i);
				continue;
			}
			++i;
		}
		
		for(int i = 0; i < groups.length; ++i) {
			targetGroupLinks.add(new Connection2(this, targetId, groups[i]));
		}
	}

	/**
	 * Group ids linked to the target, de-duplicated through a HashSet. An unknown target gives an
	 * empty array.
	 */
	@Override
	public String[] getTargetGroups(String id) {
		Set<String> set = new HashSet<String>();
		for(int i = 0; i < targetGroupLinks.size(); ++i) {
			Connection2 ids = targetGroupLinks.get(i);
			if( ids.targetId.equals(id) == true) {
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
	public LogCursor<LogEntry> queryLogs(PresetPollingColumns selection,
			int eventTypeMask, int start, int range) {
		return null;
	}

	@Override
	public int countLogsAfter(LogEntry last, Date dateTime) {
		return 0;
	}
	
	/**
	 * Free-form key to value settings. setSetting overwrites an existing key, and getSetting
	 * returns null for a key that was never set.
	 */
	private Map<String, String> settings = new HashMap<String, String>();

	@Override
	public String getSetting(String key) {
		return this.settings.get(key);
	}

	@Override
	public void setSetting(String key, String value) {
		this.settings.put(key, value);
	}

	@Override
	public void setExtra(String id, String data) {
		
	}

	@Override
	public void exportData(String id, OutputStream requestGuid) {
		
	}

	@Override
	public void importData(String devices, InputStream os, String users,
			String poolGroups, String schedules, boolean async) {
		
	}

	@Override
	public RxGroup getDeviceGroupMember(String id) {
		return null;
	}


	@Override
	public void assignTags(String deviceId, String[] tags) {
	}


	@Override
	public String[] getTagsOf(String str) {
		return null;
	}

	@Override
	public int compareValues(String key1, String key2) {
		return 0;
	}

	@Override
	public int testPair(String obj, String condition) {
		return 0;
	}


	@Override
	public String[] getLabels(String id) {
		return null;
	}


	@Override
	public void setMode(int readonly) {
		
	}


	@Override
	public void setLevel(int writeThrough) {
		
	}

	@Override
	public void applyFilter(String key, SettingsFilter data) {
		
	}

	@Override
	public void applyPolicy(String key, PermissionSet data) {
		
	}

	@Override
	public void applyPermData(String key, PermissionData data) {
		
	}

	@Override
	public void applyPermDataUpdate(String key, PermissionData data) {
		
	}

	@Override
	public void setFlag(String key, String field, boolean on) {
		
	}

	@Override
	public long getTimestamp(String key, String field) {
		return 0;
	}

	@Override
	public ResultCode sendCommand(String id, String command, int timeout) {
		return null;
	}

	@Override
	public void resetTarget(String key) {
		
	}
	
	@Override
	public void applyConfig(EventCounts timers) {
		
	}


	@Override
	public void writeFile(String id, OutputStream output) {
		
	}


	@Override
	public void readFile(String id, InputStream input) {
		
	}


	@Override
	public long getLastSeen(String id) {
		return 0;
	}

	@Override
	public void clearPairs(String deviceId, PermissionRecord permData) {
		
	}

	@Override
	public ArrayList<Object[]> getReport() {
		return null;
	}

	@Override
	public UserEventCounts[] getSessions() {
		return null;
	}

	@Override
	public UserEventCounts getSessionOf(String sid) {
		return null;
	}

	@Override
	public ResultCode startSession(UserEventCounts data) {
		return null;
	}

	@Override
	public ResultCode getStatus() {
		return null;
	}


	@Override
	public int matchEntries(String src, String dest) {
		return 0;
	}


	@Override
	public TargetRedundancy getConfig() {
		return null;
	}

	@Override
	public void setConfig(TargetRedundancy config) {
	}


	@Override
	public TargetRedundancy getTargetRedundancy(String id) {
		return null;
	}


	@Override
	public void setEnabled(String id, boolean enabled) {
	}


	@Override
	public void setPriority(String id, int priority) {
	}


	@Override
	public void reset() {
	}

	/**
	 * Like getUsers and getGroups, this returns null rather than an empty array when no switch is
	 * stored.
	 */
	@Override
	public Switch[] getSwitches() {
		if(switches.size() == 0) return null;
		return switches.values().toArray(new Switch[0]);
	}

	@Override
	@SneakyThrows
	public Switch getSwitch(String id) {
		Switch sw = switches.get(id);
		if(sw == null) {
			throw new ManagerException(ResultCode.SWITCH_NOT_FOUND);
		}
		return sw;	}

	/**
	 * Unlike addTarget, this assigns a new id even when the switch already has one, and then
	 * stores it under that id.
	 */
	@Override
	public Switch addSwitch(Switch sw) {
		sw.setId(nextUserId());
		switches.put(sw.getId(), sw);
		return sw;
	}

	/**
	 * Plain put keyed by the switch's own id, so an unknown id is inserted rather than rejected.
	 */
	@Override
	public Switch updateSwitch(Switch sw) {
		switches.put(sw.getId(), sw);
		return sw;
	}

	/**
	 * Returns 1 if the switch was stored and is now removed, 0 otherwise.
	 */
	@Override
	public int removeSwitch(String id) {
		int result = 0;
		if( switches.remove(id) != null ) {
			result = 1;
		}
		return result;
	}


	@Override
	public Rule[] getRules(String param) {
		return null;
	}


	@Override
	public int addRule(Rule rule) {
		return - 1;
	}


	@Override
	public Slot[] getSlots(String deviceId) {
		return null;
	}


	@Override
	public int addIds(List<Integer> ids) {
		return -1;
	}


	@Override
	public int[] getIndexes(List<String> macs) {
		return null;
	}


	@Override
	public int getCount() {
		return - 1 ;
	}


	@Override
	public List<Integer> getIdsOfSlots(List<Slot> slots) {
		return null;
	}


	@Override
	public int removeSlot(Slot except) {
		return -1;
	}


	@Override
	public int addSlot(Slot slot) {
		return -1;
	}


	@Override
	public ResultCode uploadFile(DeviceBase2 clone, String fileName, byte[] fileData) {
		return null;
	}


	@Override
	public void flush() {
	}


	@Override
	public byte[] readBlock(String deviceId, String fileName, int block) {
		return new byte[0];
	}


	@Override
	public ResultCode writeBlock(String deviceId, String fileName, int block,
			byte[] data) {
		return null;
	}


	@Override
	public byte[] buildPayload(String type, int id, DeviceBase2 device,
			DeviceBase2 switchDevice) {
		return null;
	}


	@Override
	public int getWeight(String key, String field) {
		return 100;
	}


	@Override
	public String getDescription() {
		return null;
	}


	@Override
	public String getLabel(String id) {
		return null;
	}


	@Override
	public DeviceConfig[] getFirmwareImages() {
		return null;
	}


	@Override
	public DeviceConfig getFirmware(String deviceId) {
		return null;
	}


	@Override
	public DeviceConfig addFirmware(DeviceConfig config) {
		return null;
	}


	@Override
	public DeviceConfig updateFirmware(DeviceConfig config) {
		return null;
	}


	@Override
	public int removeFirmware(String deviceId) {
		return 0;
	}


	@Override
	public HashMap<String, HashMap<String, String>> getAttributes(
			List<String> fields) {
		return null;
	}


	@Override
	public int addAttributes(List<HashMap<String, String>> lists) {
		return 0;
	}

}
