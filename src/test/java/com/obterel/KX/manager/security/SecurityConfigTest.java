package com.obterel.KX.manager.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import account.UserRole;
import app.daemon.DbEntry;
import app.user.User;

public class SecurityConfigTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	/** An HTTPS call made with its own cookie jar, so that it is a client of its own. */
	public static String call(CookieManager jar, String method, String path, String form) throws Exception {
		CookieHandler old = CookieHandler.getDefault();
		CookieHandler.setDefault(jar);
		try {
			return ServerFixture.call(method, path, form);
		} finally {
			CookieHandler.setDefault(old);
		}
	}

	/**
	 * Logs in as the login page does: the page is loaded first, which gives the client its session
	 * cookie, and the login then replaces it with the cookie of the login session.
	 */
	public static String login(CookieManager jar, String user, String password) throws Exception {
		if (jar.getCookieStore().getCookies().isEmpty())
			call(jar, "GET", "/system/beforelogin", null);
		return call(jar, "POST", "/system/login", "username=" + user + "&password=" + password);
	}

	/** A new account whose name is made unique for this run (the database outlives a run). */
	public static User addUser(String name, String password, int role) throws Exception {
		return ServerMain.getUserRegistry().saveUser(null,
				new User(name + "-" + System.nanoTime(), password, "tsec", role));
	}

	@Test
	public void webLoginOpensTheApiAndLogoutClosesIt() throws Exception {
		CookieManager jar = new CookieManager();
		assertTrue(call(jar, "GET", "/sessions", null).startsWith("403"));
		String login = login(jar, "administrator", "password");
		assertTrue(login, login.startsWith("200 {\"ec\":0") && login.contains("\"sessionid\""));
		String sessions = call(jar, "GET", "/sessions", null);
		assertTrue(sessions, sessions.startsWith("200 {\"ec\":0") && sessions.contains("\"username\":\"administrator\""));
		// the app login and password change are behind the licence check, which stays in force
		String app = call(jar, "POST", "/app/login", "username=administrator&password=password");
		assertTrue(app, app.contains("\"ec\":" + ResultCode.LICENSE_INVALID.getValue()));
		String logout = call(jar, "GET", "/app/logout", null);
		assertTrue(logout, logout.startsWith("200 {\"ec\":0"));
		assertTrue(call(jar, "GET", "/sessions", null).startsWith("403"));
		// without a session the app login is not even reached
		assertTrue(call(new CookieManager(), "POST", "/app/login", "username=administrator&password=password").startsWith("403"));
	}

	@Test
	public void wrongPasswordOrUnknownUserIsRefused() throws Exception {
		CookieManager jar = new CookieManager();
		String wrong = login(jar, "administrator", "wrong");
		assertTrue(wrong, wrong.contains("\"ec\":" + ResultCode.PASSWORD_NOT_MATCH.getValue()));
		assertTrue(call(jar, "GET", "/sessions", null).startsWith("403"));
		String unknown = login(jar, "tsec-nobody", "password");
		assertTrue(unknown, unknown.contains("\"ec\":" + ResultCode.USER_NOT_EXIST.getValue()));
		String empty = login(jar, "administrator", "");
		assertTrue(empty, empty.contains("\"ec\":" + ResultCode.PASSWORD_NOT_MATCH.getValue()));
		assertTrue(call(jar, "GET", "/sessions", null).startsWith("403"));
		assertTrue(login(jar, "administrator", "password").startsWith("200 {\"ec\":0"));
	}

	@Test
	public void repeatedFailuresLockAUserOnlyWhenTheSettingsSaySo() throws Exception {
		String name = addUser("tsec-lock", "lockpw1", UserRole.USER).getName();
		CookieManager jar = new CookieManager();
		for (int i = 0; i < 6; i++)
			login(jar, name, "bad");
		assertTrue(login(jar, name, "lockpw1").startsWith("200 {\"ec\":0"));

		DbEntry on = new DbEntry();
		on.LockUser = true;
		on.LockUserAttempts = 3;
		ServerMain.getDatabaseService().saveSecuritySettings(null, on);
		try {
			for (int i = 0; i < 2; i++)
				login(jar, name, "bad");
			// the count starts again after a login that succeeds
			assertTrue(login(jar, name, "lockpw1").startsWith("200 {\"ec\":0"));
			for (int i = 0; i < 3; i++) {
				assertTrue(!ServerMain.getLogStore().getUserByName(name).isLocked());
				login(jar, name, "bad");
				login(jar, "administrator", "bad");
			}
			String locked = login(new CookieManager(), name, "lockpw1");
			assertTrue(locked, locked.contains("\"ec\":" + ResultCode.NOT_AUTHORIZED.getValue()));
			assertTrue(ServerMain.getLogStore().getUserByName(name).isLocked());
			// an administrator is never locked out
			assertTrue(login(new CookieManager(), "administrator", "password").startsWith("200 {\"ec\":0"));
		} finally {
			ServerMain.getDatabaseService().saveSecuritySettings(null, new DbEntry());
		}
		// turning lock-out off unlocks the accounts
		assertTrue(login(new CookieManager(), name, "lockpw1").startsWith("200 {\"ec\":0"));
	}

	/** A lock ends once LockUserMinutes have passed since it was set (here the minutes are lowered to 0). */
	@Test
	public void lockEndsAfterLockUserMinutes() throws Exception {
		String name = addUser("tsec-unlock", "unlockpw", UserRole.USER).getName();
		DbEntry on = new DbEntry();
		on.LockUser = true;
		on.LockUserAttempts = 2;
		on.LockUserMinutes = 1;
		ServerMain.getDatabaseService().saveSecuritySettings(null, on);
		try {
			login(new CookieManager(), name, "bad");
			login(new CookieManager(), name, "bad");
			String locked = login(new CookieManager(), name, "unlockpw");
			assertTrue(locked, locked.contains("\"ec\":" + ResultCode.NOT_AUTHORIZED.getValue()));
			DbEntry passed = new DbEntry();
			passed.LockUser = true;
			passed.LockUserMinutes = 0;
			ServerMain.getDatabaseService().saveSecuritySettings(null, passed);
			assertTrue(login(new CookieManager(), name, "unlockpw").startsWith("200 {\"ec\":0"));
		} finally {
			ServerMain.getDatabaseService().saveSecuritySettings(null, new DbEntry());
		}
	}

	@Test
	public void changedPasswordLogsInAndRulesAreKept() throws Exception {
		CookieManager jar = new CookieManager();
		login(jar, "administrator", "password");
		String app = call(jar, "POST", "/app/password", "username=administrator&oldpassword=password&newpassword=x");
		assertTrue(app, app.contains("\"ec\":" + ResultCode.LICENSE_INVALID.getValue()));

		User u = addUser("tsec-pw", "oldpass1", UserRole.POWER_USER);
		SecurityConfig security = ServerMain.getSecurityConfig();
		assertEquals(ResultCode.PASSWORD_NOT_MATCH, changeFails(u.getId(), "wrong", "newpass1"));
		assertEquals(ResultCode.INPUT_MISSING_OR_INVALID, changeFails(u.getId(), "oldpass1", "12345678901234567"));
		assertTrue(login(jar, u.getName(), "oldpass1").startsWith("200 {\"ec\":0"));

		security.changePassword(null, u.getId(), "oldpass1", "newpass1");
		assertTrue(login(jar, u.getName(), "newpass1").startsWith("200 {\"ec\":0"));
		assertTrue(login(jar, u.getName(), "oldpass1").contains("\"ec\":" + ResultCode.PASSWORD_NOT_MATCH.getValue()));
		// the stored account holds the new password, not only the cached one
		assertTrue(security.checkPassword(ServerMain.getLogStore().getUserByName(u.getName()), "newpass1"));
		// a recent password may not be taken again
		assertTrue(changeFails(u.getId(), "newpass1", "oldpass1") != null);
		security.changePassword(null, u.getId(), "newpass1", "third333");
		assertTrue(login(jar, u.getName(), "third333").startsWith("200 {\"ec\":0"));
	}

	private static ResultCode changeFails(String userId, String oldPw, String newPw) {
		try {
			ServerMain.getSecurityConfig().changePassword(null, userId, oldPw, newPw);
			return null;
		} catch (ManagerException e) {
			return e.getResultCode();
		}
	}
}
