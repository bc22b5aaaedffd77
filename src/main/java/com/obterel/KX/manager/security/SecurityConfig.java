/*
 * Login and logout of web, OSD, SDK (CLI) and viewer clients, the password rules, and the
 * lock-out of accounts after repeated failed logins. A login checks the password against the
 * account's PasswordHasher credential (an RFID login matches the card id instead, and the
 * anonymous OSD login its one-time password), then opens a session on the session manager. Web
 * sessions time out after the session manager's default; device sessions (OSD, CLI, Viewer) do not
 * time out and end with the device. When the security settings enable lock-out, LockUserAttempts
 * failed logins in a row lock a non-administrator account for LockUserMinutes or until the lock-out
 * is cleared.
 */
package com.obterel.KX.manager.security;

import app.daemon.DbEntry;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.event.EventManager;
import app.event.UserEvent;
import app.user.User;
import app.user.UserException;
import app.user.UserManager;

import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.LoginCommand;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;

import usercache.UserCacheEntry;

public class SecurityConfig {
	/** User name with which a transmitter's RFID reader logs in; the password is the card id. */
	public static final String RFID_USER = "@-ATENRFID-@";
	public static final int MAX_PASSWORD_LENGTH = 16;
	/** A new password may not repeat any of this many previous ones. */
	public static final int PASSWORD_HISTORY = 3;

	private UserManager users;
	private BaseDataAccess store;
	private EventManager eventBus;

	public void init() {
		users = ServerMain.getUserRegistry();
		store = ServerMain.getLogStore();
		eventBus = ServerMain.getMessageBus();
		ServerMain.userCache.register(ServerMain.getGlobalSettings());
	}

	/** The failed logins in a row that lock an account, or 0 when the settings do not lock. */
	private int lockOutLimit() {
		DbEntry settings = ServerMain.getDatabaseService().getSecuritySettingsFor(null);
		return settings.LockUser ? settings.LockUserAttempts : 0;
	}

	private static boolean isDeviceMethod(String authMethod) {
		return ManagedSession.SESSIONTYPE_OSD.equals(authMethod) || ManagedSession.SESSIONTYPE_SDK.equals(authMethod)
				|| ManagedSession.SESSIONTYPE_TXI.equals(authMethod);
	}

	/** SUCCESS when the password may be set: given and at most MAX_PASSWORD_LENGTH characters. */
	public ResultCode checkPasswordRules(String password) {
		if (password == null || password.isEmpty() || password.length() > MAX_PASSWORD_LENGTH)
			return ResultCode.INPUT_MISSING_OR_INVALID;
		return ResultCode.SUCCESS;
	}

	/** True when the password matches the account's credential. */
	public boolean checkPassword(User user, String password) {
		return user.getPassword() != null && password != null && PasswordHasher.verify(user.getPassword(), password);
	}

	/** The anonymous OSD login uses the one-time password LoginCommand has just made. */
	private static boolean isAnonymousLogin(User user, String password) {
		return password != null && password.equals(LoginCommand.specialPass)
				&& user.getName().equals(ServerMain.getAnonymousUserName());
	}

	private void publish(int eventType, String userName, String devName) {
		if (eventBus != null)
			eventBus.enqueue(new UserEvent(eventType, userName, devName));
	}

	/**
	 * Checks the credentials and opens a session of the given method (FORM, APP, OSD, CLI, Viewer)
	 * from remoteAddr; devName names the device the login comes from. A refused login gives a
	 * result without a session: USER_NOT_EXIST, NOT_AUTHORIZED for a disabled or locked account,
	 * or PASSWORD_NOT_MATCH.
	 */
	public LoginResult login(String userName, String password, String sessionId, String authMethod,
			String remoteAddr, String devName) {
		boolean rfid = RFID_USER.equals(userName);
		String from = devName != null ? devName : remoteAddr;
		User user = rfid ? users.getUserByRfId(password) : users.getUserByName(userName);
		if (user == null) {
			publish(1027, userName, from);
			return new LoginResult(ResultCode.USER_NOT_EXIST, null, null);
		}
		// A lock ends LockUserMinutes after the failed login that set it (kept in the user cache).
		UserCacheEntry failed = ServerMain.userCache.get(user.getName());
		if (user.isLocked() && failed != null && System.currentTimeMillis() - failed.getLastFailure()
				>= 60000L * ServerMain.getDatabaseService().getSecuritySettingsFor(null).LockUserMinutes) {
			users.setLocked(user, false);
			ServerMain.userCache.remove(user.getName());
		}
		if (user.isDisabled() || user.isLocked()) {
			publish(1027, user.getName(), from);
			return new LoginResult(ResultCode.NOT_AUTHORIZED, null, null);
		}
		if (!rfid && !isAnonymousLogin(user, password) && !checkPassword(user, password)) {
			int failures = ServerMain.userCache.addFailure(user.getId(), user.getName());
			int limit = user.isAdmin() ? 0 : lockOutLimit();
			if (limit > 0 && failures >= limit) {
				users.setLocked(user, true);
				publish(1029, user.getName(), from);
			}
			publish(1027, user.getName(), from);
			return new LoginResult(ResultCode.PASSWORD_NOT_MATCH, null, null);
		}
		ServerMain.userCache.remove(user.getName());
		KxSessionManager sessions = ServerMain.getSessionManager();
		ManagedSession session = sessions.createLoginSession(user, authMethod, remoteAddr,
				isDeviceMethod(authMethod) ? 0 : -1);
		session.setDevName(devName);
		ManagedSession.setLoginErrorCode(session, ErrorCode.SUCCESS);
		publish(1026, user.getName(), from);
		return new LoginResult(ResultCode.SUCCESS, session.getId(), user);
	}

	/** Ends the session; its logout event is queued as it is invalidated. */
	public void logout(String sessionId) {
		ManagedSession session = sessionId == null ? null
				: (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);
		if (session != null)
			session.invalidate();
	}

	/**
	 * The logged-in session that a device packet names, kept alive by the call, or null. A packet
	 * from an SDK connection must carry an SDK session.
	 */
	public ManagedSession findSession(int command, String sessionId, boolean fromSdk) {
		ManagedSession session = sessionId == null ? null : ServerMain.getSessionManager().findSessionById(sessionId);
		if (session == null || session.getAuth() == null || (fromSdk && !session.isSdkSession()))
			return null;
		session.touch();
		return session;
	}

	/**
	 * Changes the password of the user after checking the old one (PASSWORD_NOT_MATCH), the
	 * password rules and the password history.
	 */
	public void changePassword(String sessionId, String userId, String oldPassword, String newPassword)
			throws ManagerException {
		User user = users.getUser(userId);
		if (user == null)
			throw new UserException(ResultCode.USER_NOT_EXIST, userId);
		if (!checkPassword(user, oldPassword))
			throw new UserException(ResultCode.PASSWORD_NOT_MATCH);
		ResultCode rc = checkPasswordRules(newPassword);
		if (rc == ResultCode.SUCCESS) {
			try {
				rc = store.isPasswordReused(userId, newPassword, PASSWORD_HISTORY);
			} catch (ServiceException e) {
				rc = e.getResultCode();
			}
		}
		if (rc != ResultCode.SUCCESS)
			throw new UserException(rc);
		User changed = new User(user);
		changed.setPassword(newPassword);
		users.updateUser(sessionId, changed);
	}
}
