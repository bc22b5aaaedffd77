/*
 * Registry of user accounts and user groups. init loads both from the data store; every change is
 * written to the store first and then to the in-memory maps, and announced on the event bus
 * (users 8193 added, 8195 changed, 8199 groups changed, 8200 permissions changed; groups 8209
 * added, 8211 changed, 8216 permissions changed). A user the maps do not hold is looked up in the
 * store, so accounts added by a peer server are found too. Passwords are kept as PasswordHasher
 * credentials; a clear-text password given with a new or changed account is hashed here.
 * Registered on the web session manager, it also drops the ids of ended sessions from their users.
 */
package app.user;

import account.UserRole;

import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.UGroupEvent;
import app.event.UserEvent2;
import app.manager.facade.QueryParams;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UserStats;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.PasswordHasher;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UserManager implements HttpSessionListener {
	private static final Logger LOG = Log.getLogger(UserManager.class);
	/** Id of the built-in administrator that a fresh database gets. */
	public static final String DEFAULT_USER_ID = "1";

	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, UserGroup> groups = new ConcurrentHashMap<String, UserGroup>();
	private BaseDataAccess store;
	private EventManager eventBus;

	/** The account a fresh database starts with: administrator / password. */
	public static User defaultUser() {
		return new User(DEFAULT_USER_ID, "administrator", "Administrator", PasswordHasher.hash("password"), "",
				UserRole.ADMINISTRATOR, 0, false);
	}

	public void init() {
		store = ServerMain.getLogStore();
		eventBus = ServerMain.getMessageBus();
		refreshAccounts(null, false);
	}

	/**
	 * Reloads users and groups from the store (after this server took over from a peer whose
	 * changes were replicated). Users still held keep their object, updated from the store.
	 */
	public void refreshAccounts(String sessionId, boolean announce) {
		Map<String, User> loaded = new HashMap<String, User>();
		try {
			for (User u : store.getAllUsers())
				loaded.put(u.getId(), u);
		} catch (Exception e) {
			LOG.warn("Cannot load users: {}", e.toString());
			return;
		}
		users.keySet().retainAll(loaded.keySet());
		for (User u : loaded.values()) {
			User old = users.get(u.getId());
			if (old == null) {
				users.put(u.getId(), u);
				continue;
			}
			old.setName(u.getName());
			old.setDescription(u.getDescription());
			old.setPassword(u.getPassword());
			old.setRfId(u.getRfId());
			old.setRole(u.getRole());
			old.setAuthType(u.getAuthType());
			old.setDisabled(u.isDisabled());
			old.setStatus(u.getStatus());
			if (announce)
				publish(new UserEvent2(8195, old), sessionId);
		}
		groups.clear();
		for (UserGroup g : store.getAllGroups())
			groups.put(g.getId(), g);
	}

	/**
	 * Checks the login sessions against the reloaded accounts: a session whose account is gone,
	 * disabled or locked is killed when killStale is set; with announce set, a user event tells
	 * the clients about each remaining session's user.
	 */
	public void refreshSessions(String sessionId, boolean killStale, boolean announce) {
		KxSessionManager sessions = ServerMain.getSessionManager();
		for (ManagedSession s : sessions.getActiveSessions()) {
			User u = s.getLoginUser();
			if (u == null)
				continue;
			User current = users.get(u.getId());
			if (current == null || current.isDisabled() || current.isLocked()) {
				if (killStale)
					sessions.killSession(s);
			} else if (announce) {
				publish(new UserEvent2(8195, current), sessionId);
			}
		}
	}

	private void publish(UserEvent2 event, String sessionId) {
		if (eventBus != null)
			eventBus.enqueueForSession(event, sessionId);
	}

	private void publish(UGroupEvent event, String sessionId) {
		if (eventBus != null)
			eventBus.enqueueForSession(event, sessionId);
	}

	/** Turns what a store call threw (its user calls throw ManagerException undeclared) into a UserException. */
	private static UserException userException(Exception e) {
		if (e instanceof UserException)
			return (UserException) e;
		if (e instanceof ManagerException)
			return new UserException(((ManagerException) e).getResultCode(), e.getMessage());
		return new UserException(ResultCode.DATABASE_ERROR, e.toString());
	}

	private static boolean isHashed(String password) {
		return password.startsWith(PasswordHasher.SHA2_PREFIX) || password.startsWith(PasswordHasher.MD5_PREFIX);
	}

	// ---- lookups

	public User getUser(String userId) {
		if (userId == null)
			return null;
		User u = users.get(userId);
		if (u == null && store != null) {
			u = store.getUser(userId);
			if (u != null)
				users.put(userId, u);
		}
		return u;
	}

	/** The built-in administrator, which sessions opened without credentials run as. */
	public User getUser() {
		return getUser(DEFAULT_USER_ID);
	}

	public User findUser(String userId) {
		return getUser(userId);
	}

	public User findUser(String sessionId, String userId) {
		return getUser(userId);
	}

	public User getUserByName(String name) {
		if (name == null)
			return null;
		for (User u : users.values())
			if (name.equals(u.getName()))
				return u;
		User u = store == null ? null : store.getUserByName(name);
		if (u != null)
			users.put(u.getId(), u);
		return u;
	}

	/** The account whose RFID card id is the given one, or null. */
	public User getUserByRfId(String rfId) {
		if (rfId == null || rfId.isEmpty())
			return null;
		for (User u : users.values())
			if (rfId.equals(u.getRfId()))
				return u;
		return null;
	}

	/** The registry's own object for the user, or the argument when the registry does not hold it. */
	public User lookup(User user) {
		if (user == null || user.getId() == null)
			return user;
		User u = users.get(user.getId());
		return u == null ? user : u;
	}

	public User[] getUsers() {
		return users.values().toArray(new User[0]);
	}

	public User[] getUsers(String sessionId) {
		return getUsers();
	}

	/** Users holding at least one session count as online, the others as idle. */
	public UserStats countUsers() {
		UserStats stats = new UserStats();
		for (User u : users.values()) {
			if (u.getSessionIds().length > 0)
				stats.online++;
			else
				stats.idle++;
		}
		return stats;
	}

	public User findUserByName(String sessionId, String name) throws UserException {
		User u = getUserByName(name);
		if (u == null)
			throw new UserException(ResultCode.USER_NOT_EXIST, name);
		return u;
	}

	public User getUserInfo(String sessionId, String userId) throws ManagerException {
		User u = getUser(userId);
		if (u == null)
			throw new UserException(ResultCode.USER_NOT_EXIST, userId);
		return u;
	}

	/** The user with the parts named by flags (UserDetails.GROUPS, SETTINGS, PERMISSIONS). */
	public UserDetails getUser(String sessionId, String userId, int flags) throws ManagerException {
		UserDetails details = new UserDetails(getUserInfo(sessionId, userId));
		if ((flags & UserDetails.GROUPS) != 0)
			details.groupIds = getGroupIds(userId);
		if ((flags & UserDetails.SETTINGS) != 0)
			details.settings = store.getUserSettings(userId);
		if ((flags & UserDetails.PERMISSIONS) != 0)
			details.permissions = ServerMain.getAuthenticator().getUserPermData(userId);
		return details;
	}

	public UserPolicy getUserPolicy(String sessionId, String userId) throws UserException {
		User u = getUser(userId);
		if (u == null)
			throw new UserException(ResultCode.USER_NOT_EXIST, userId);
		long changed = 0;
		try {
			changed = store.getLastPasswordChange(userId);
		} catch (ServiceException e) {
			LOG.debug("No password history for {}", userId);
		}
		return new UserPolicy(u, changed);
	}

	// ---- user changes

	/** Adds a new account; its password is hashed when given in clear text. */
	public User saveUser(String sessionId, User user) throws UserException {
		if (user.getName() == null || user.getName().isEmpty())
			throw new UserException(ResultCode.INPUT_MISSING_OR_INVALID);
		if (getUserByName(user.getName()) != null)
			throw new UserException(ResultCode.USER_DUPLICATES, user.getName());
		String pw = user.getPassword() == null ? "" : user.getPassword();
		user.setPassword(isHashed(pw) ? pw : PasswordHasher.hash(pw));
		User added;
		try {
			added = store.addUser(user);
		} catch (Exception e) {
			throw userException(e);
		}
		store.recordPassword(added.getId(), added.getPassword());
		users.put(added.getId(), added);
		publish(new UserEvent2(8193, added), sessionId);
		return added;
	}

	/**
	 * Adds an account built from the profile and puts it in the profile's groups. With
	 * checkPassword set the password must pass SecurityConfig's rules first. results[0], when
	 * given, receives the outcome.
	 */
	public User createUser(String sessionId, String name, UserProfile profile, boolean checkPassword,
			ResultCode[] results) throws UserException {
		ResultCode rc = checkPassword ? ServerMain.getSecurityConfig().checkPasswordRules(profile.password)
				: ResultCode.SUCCESS;
		if (results != null && results.length > 0)
			results[0] = rc;
		if (rc != ResultCode.SUCCESS)
			throw new UserException(rc);
		User u = saveUser(sessionId, profile.toUser(name));
		if (profile.groupIds != null)
			assignUserRoles(sessionId, u.getId(), profile.groupIds);
		return u;
	}

	/** Changes an account; an empty password keeps the stored one. */
	public User updateUser(String sessionId, User user) throws UserException {
		User old = getUser(user.getId());
		if (old == null)
			throw new UserException(ResultCode.USER_NOT_EXIST, user.getId());
		User other = user.getName() == null ? null : getUserByName(user.getName());
		if (other != null && !other.getId().equals(user.getId()))
			throw new UserException(ResultCode.USER_DUPLICATES, user.getName());
		User before = new User(old);
		String pw = user.getPassword();
		boolean newPassword = pw != null && !pw.isEmpty() && !pw.equals(old.getPassword());
		user.setPassword(!newPassword ? old.getPassword() : isHashed(pw) ? pw : PasswordHasher.hash(pw));
		try {
			store.updateUser(user);
		} catch (Exception e) {
			throw userException(e);
		}
		if (newPassword)
			store.recordPassword(user.getId(), user.getPassword());
		old.setName(user.getName());
		old.setDescription(user.getDescription());
		old.setPassword(user.getPassword());
		old.setRfId(user.getRfId());
		old.setRole(user.getRole());
		old.setAuthType(user.getAuthType());
		old.setDisabled(user.isDisabled());
		old.setStatus(user.getStatus());
		publish(new UserEvent2(8195, old, before), sessionId);
		return old;
	}

	/** Sets status bit 0 (locked) of the account, in the store and in memory. */
	public void setLocked(User user, boolean locked) {
		int status = locked ? user.getStatus() | User.STATUS_LOCKED : user.getStatus() & ~User.STATUS_LOCKED;
		store.setUserStatus(user.getId(), status);
		user.setStatus(status);
	}

	/** Clears the lock of every account. */
	public void unlockUsers() {
		store.clearUserStatusBit();
		for (User u : users.values())
			u.setStatus(u.getStatus() & ~User.STATUS_LOCKED);
	}

	/** Copies the groups, settings and stored permissions of one account to another. */
	public void addUserEntry(String sessionId, String fromUserId, String toUserId, String groupId)
			throws UserException, ServiceException {
		User to = getUser(toUserId);
		if (getUser(fromUserId) == null || to == null)
			throw new UserException(ResultCode.USER_NOT_EXIST);
		List<String> ids = new ArrayList<String>();
		for (String id : getGroupIds(fromUserId))
			ids.add(id);
		if (groupId != null && !ids.contains(groupId))
			ids.add(groupId);
		assignUserRoles(sessionId, toUserId, ids.toArray(new String[0]));
		UserSettings settings = store.getUserSettings(fromUserId);
		if (settings != null)
			saveUserSettings(sessionId, toUserId, settings);
		PermissionData perms = ServerMain.getAuthenticator().getUserPermData(fromUserId);
		if (perms != null)
			setPermissionData(sessionId, toUserId, perms);
	}

	// ---- permissions

	/** Stores the permissions of a user. */
	public ResultCode setPermissionData(String sessionId, String userId, PermissionData data) {
		User u = getUser(userId);
		if (u == null)
			return ResultCode.USER_NOT_EXIST;
		ServerMain.getAuthenticator().setUserPermData(userId, data);
		publish(new UserEvent2(8200, u), sessionId);
		return ResultCode.SUCCESS;
	}

	/** Stores the permissions of a user group. */
	public ResultCode updatePermissionData(String sessionId, String groupId, PermissionData data) {
		UserGroup g = groups.get(groupId);
		if (g == null)
			return ResultCode.GROUP_NOT_EXIST;
		Authenticator2 auth = ServerMain.getAuthenticator();
		auth.setGroupPermData(groupId, data);
		publish(new UGroupEvent(8216, g), sessionId);
		return ResultCode.SUCCESS;
	}

	// ---- groups

	/** Ids of the groups the user belongs to. */
	public String[] getGroupIds(String userId) {
		List<String> ids = new ArrayList<String>();
		for (UserGroup g : groups.values())
			if (g.hasMember(userId))
				ids.add(g.getId());
		return ids.toArray(new String[0]);
	}

	public String[] getUserRoles(String sessionId, String userId) {
		return getGroupIds(userId);
	}

	/** Makes the user a member of exactly the given groups. */
	public ResultCode assignUserRoles(String sessionId, String userId, String[] groupIds) {
		User u = getUser(userId);
		if (u == null)
			return ResultCode.USER_NOT_EXIST;
		for (String id : groupIds)
			if (!groups.containsKey(id))
				return ResultCode.GROUP_NOT_EXIST;
		try {
			store.setUserGroups(userId, groupIds);
		} catch (ManagerException e) {
			return e.getResultCode();
		}
		for (UserGroup g : groups.values())
			g.setMembers(store.getGroupMembers(g.getId()));
		publish(new UserEvent2(8199, u), sessionId);
		return ResultCode.SUCCESS;
	}

	public UserGroup[] getUserGroups() {
		return groups.values().toArray(new UserGroup[0]);
	}

	public UserGroup[] getUserGroups(String sessionId) {
		return getUserGroups();
	}

	public UserGroup getUserGroup(String sessionId, String groupId) {
		return groupId == null ? null : groups.get(groupId);
	}

	public UserGroup findUserGroup(String sessionId, String name) throws UserException {
		for (UserGroup g : groups.values())
			if (g.getName().equals(name))
				return g;
		throw new UserException(ResultCode.GROUP_NOT_EXIST, name);
	}

	/** Map from user id to the ids of its groups. */
	public Map<String, String[]> getUserToGroupMap() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (User u : users.values())
			map.put(u.getId(), getGroupIds(u.getId()));
		return map;
	}

	public UserGroup saveUserGroup(String sessionId, UserGroup group) throws UserException {
		UserGroup added;
		try {
			added = store.addGroup(group);
		} catch (Exception e) {
			throw userException(e);
		}
		groups.put(added.getId(), added);
		publish(new UGroupEvent(8209, added), sessionId);
		return added;
	}

	public UserGroup updateUserGroup(String sessionId, UserGroup group) throws UserException {
		if (group.getId() == null || !groups.containsKey(group.getId()))
			throw new UserException(ResultCode.GROUP_NOT_EXIST, group.getId());
		UserGroup updated;
		try {
			updated = store.updateGroup(group);
		} catch (Exception e) {
			throw userException(e);
		}
		groups.put(updated.getId(), updated);
		publish(new UGroupEvent(8211, updated), sessionId);
		return updated;
	}

	// ---- settings

	public UserSettings getUserSettings(String sessionId, String userId) throws ServiceException {
		if (getUser(userId) == null)
			throw new ServiceException(ResultCode.USER_NOT_EXIST);
		return store.getUserSettings(userId);
	}

	/** Settings of the given user, or of the session's user when no id is given. */
	public UserSettings getUserSettingsFor(String sessionId, String userId) throws ServiceException {
		if (userId == null)
			userId = ServerMain.getSessionManager().getUserIdBySessionId(sessionId);
		return getUserSettings(sessionId, userId);
	}

	public UserSettings saveUserSettings(String sessionId, String userId, UserSettings settings)
			throws ServiceException {
		if (getUser(userId) == null)
			throw new ServiceException(ResultCode.USER_NOT_EXIST);
		settings.setUserId(userId);
		store.setUserSettings(userId, settings);
		store.setOpenWizard(userId, settings.isOpenWizard());
		return settings;
	}

	/** Changes the settings named in params and stores them. */
	public ResultCode applyQueryParams(String sessionId, String userId, QueryParams params) {
		try {
			UserSettings settings = getUserSettings(sessionId, userId);
			if (settings == null)
				return ResultCode.USER_NOT_EXIST;
			settings.applyQueryParams(params);
			saveUserSettings(sessionId, userId, settings);
			return ResultCode.SUCCESS;
		} catch (ServiceException e) {
			return e.getResultCode();
		}
	}

	/** Adds the user's settings to params. */
	public void loadQueryParams(String sessionId, String userId, QueryParams params) throws ServiceException {
		UserSettings settings = getUserSettings(sessionId, userId);
		if (settings == null)
			throw new ServiceException(ResultCode.USER_NOT_EXIST);
		params.putAll(settings.toQueryParams(null, null));
	}

	// ---- web sessions

	@Override
	public void sessionCreated(HttpSessionEvent event) {
		// A session gets its user only at login (KxSessionManager.createLoginSession).
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		if (session instanceof ManagedSession) {
			User u = ((ManagedSession) session).getLoginUser();
			if (u != null)
				u.removeSessionId(session.getId());
		}
	}
}
