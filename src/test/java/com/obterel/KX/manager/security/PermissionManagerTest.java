package com.obterel.KX.manager.security;

import static com.obterel.KX.manager.security.SecurityConfigTest.addUser;
import static com.obterel.KX.manager.security.SecurityConfigTest.call;
import static com.obterel.KX.manager.security.SecurityConfigTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import account.UserRole;
import app.user.User;
import app.user.UserGroup;

public class PermissionManagerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	/** A call with a JSON body, made with the given cookie jar; "code body". */
	static String json(CookieManager jar, String method, String path, String body) throws Exception {
		CookieHandler old = CookieHandler.getDefault();
		CookieHandler.setDefault(jar);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE + path).openConnection();
			c.setRequestMethod(method);
			c.setRequestProperty("Accept", "application/json");
			if (body != null) {
				c.setRequestProperty("Content-Type", "application/json");
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = c.getResponseCode();
			if (code >= 400)
				return String.valueOf(code);
			try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
				return code + " " + s.useDelimiter("\\A").next();
			}
		} finally {
			CookieHandler.setDefault(old);
		}
	}

	static String field(String reply, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]+)").matcher(reply);
		assertTrue(reply, m.find());
		return m.group(1);
	}

	static String group(String name, User member) throws Exception {
		UserGroup g = ServerMain.getUserRegistry().saveUserGroup(null, new UserGroup(null, name + "-" + System.nanoTime(), "tsec"));
		assertEquals(ResultCode.SUCCESS, ServerMain.getUserRegistry().assignUserRoles(null, member.getId(), new String[] { g.getId() }));
		return g.getId();
	}

	@Test
	public void targetPermissionOfAUserOrGroupIsGrantedAndReadBack() throws Exception {
		CookieManager admin = new CookieManager();
		login(admin, "administrator", "password");
		User u = addUser("tsec-perm", "permpw1", UserRole.USER);
		User member = addUser("tsec-member", "permpw1", UserRole.USER);
		String g = group("tsec-perm", member);
		String t = field(json(admin, "POST", "/devices/targets", "{\"target\":{\"name\":\"tsec-t-" + System.nanoTime()
				+ "\",\"locationId\":\"0\",\"perm\":31}}"), "id");
		CookieManager user = new CookieManager();
		login(user, u.getName(), "permpw1");
		String perms = "/devices/targets/" + t + "/permissions";
		String accessible = "/devices/targets?accessibleOnly=true";
		String memberPerm = "/devices/targets/" + t + "/activePerms?uid=" + member.getId();
		String fallback = call(admin, "GET", memberPerm, null);

		// without the right, a non-admin user does not get the target
		assertTrue(json(admin, "PUT", perms, "{\"users\":{\"" + u.getId() + "\":0}}").startsWith("200 {\"ec\":0"));
		assertTrue(!call(user, "GET", accessible, null).contains(t));
		assertTrue(call(admin, "GET", accessible, null).contains(t));

		String put = json(admin, "PUT", perms, "{\"users\":{\"" + u.getId() + "\":3},\"ugroups\":{\"" + g + "\":5}}");
		assertTrue(put, put.startsWith("200 {\"ec\":0"));
		String read = call(admin, "GET", perms, null);
		assertTrue(read, read.contains("\"users\":{\"" + u.getId() + "\":3}") && read.contains("\"ugroups\":{\"" + g + "\":5}"));
		assertTrue(call(admin, "GET", perms + "/" + u.getId(), null).contains("\"perm\":3"));
		assertTrue(call(admin, "GET", "/devices/targets/" + t + "/activePerms?uid=" + u.getId(), null).contains("\"perm\":3"));
		// a group's permission reaches its members
		assertTrue(call(admin, "GET", "/devices/targets/" + t + "/activePerms?uid=" + member.getId(), null).contains("\"perm\":5"));
		String list = call(user, "GET", accessible, null);
		assertTrue(list, list.contains(t));

		// what is granted is in the store: it is there after the cache is reloaded from it
		PermissionManager pm = (PermissionManager) ServerMain.getAuthenticator();
		pm.reloadCache();
		assertEquals(3, pm.getUserPerm(u.getId(), t).getPermission());
		assertEquals(5, pm.getGroupPerm(g, t).getPermission());

		// a half sent as an empty map replaces the stored one; the member falls back
		assertTrue(json(admin, "PUT", perms, "{\"users\":{\"" + u.getId() + "\":3},\"ugroups\":{}}").startsWith("200 {\"ec\":0"));
		read = call(admin, "GET", perms, null);
		assertTrue(read, read.contains("\"users\":{\"" + u.getId() + "\":3}") && read.contains("\"ugroups\":{}"));
		assertEquals(fallback, call(admin, "GET", memberPerm, null));
	}

	@Test
	public void presetIsRefusedToANonAdminUserWithoutTheRight() throws Exception {
		CookieManager admin = new CookieManager();
		login(admin, "administrator", "password");
		User power = addUser("tsec-power", "permpw1", UserRole.POWER_USER);
		User plain = addUser("tsec-plain", "permpw1", UserRole.USER);
		String g = group("tsec-preset", power);
		String p = field(json(admin, "POST", "/devices/presets", "{\"preset\":{\"name\":\"tsec-p-" + System.nanoTime()
				+ "\",\"items\":[]},\"perm\":{\"users\":{\"" + plain.getId() + "\":31}}}"), "id");
		String connect = "/devices/presets/" + p + "/connect";
		String refused = "\"ec\":" + ResultCode.NOT_AUTHORIZED.getValue();
		CookieManager powerJar = new CookieManager();
		CookieManager plainJar = new CookieManager();
		login(powerJar, power.getName(), "permpw1");
		login(plainJar, plain.getName(), "permpw1");
		try {
			assertTrue(call(new CookieManager(), "GET", connect, null).startsWith("403"));
			assertTrue(call(powerJar, "GET", connect, null).contains(refused));
			assertTrue(!call(admin, "GET", connect, null).contains(refused));
			// a plain user reaches presets only through its receivers, whatever its level
			assertTrue(call(plainJar, "GET", connect, null).contains(refused));

			String put = json(admin, "PUT", "/devices/presets/" + p, "{\"perm\":{\"ugroups\":{\"" + g + "\":31}}}");
			assertTrue(put, put.startsWith("200 {\"ec\":0") && put.contains("\"ugroups\":{\"" + g + "\":31}"));
			String granted = call(powerJar, "GET", connect, null);
			assertTrue(granted, granted.startsWith("200") && !granted.contains(refused));
		} finally {
			assertTrue(call(admin, "DELETE", "/devices/presets/" + p, null).startsWith("200 {\"ec\":0"));
		}
	}
}
