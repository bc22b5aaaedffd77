package com.obterel.KX.manager.session;

import static com.obterel.KX.manager.security.SecurityConfigTest.addUser;
import static com.obterel.KX.manager.security.SecurityConfigTest.call;
import static com.obterel.KX.manager.security.SecurityConfigTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import account.UserRole;

public class SessionResourceTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static String sessionId(String loginReply) {
		Matcher m = Pattern.compile("\"sessionid\":\"([^\"]+)\"").matcher(loginReply);
		assertTrue(loginReply, m.find());
		return m.group(1);
	}

	@Test
	public void sessionsAreListedKeptAliveAndKilled() throws Exception {
		CookieManager admin = new CookieManager();
		CookieManager other = new CookieManager();
		String name = addUser("tsec-sess", "sesspw1", UserRole.USER).getName();
		String adminId = sessionId(login(admin, "administrator", "password"));
		String otherId = sessionId(login(other, name, "sesspw1"));
		ManagedSession otherSession = ServerMain.getSessionManager().findSessionById(otherId);
		assertNotNull(otherSession);
		assertEquals(ManagedSession.SESSIONTYPE_WEB, otherSession.getConnectionMethod());

		String list = call(admin, "GET", "/sessions", null);
		assertTrue(list, list.startsWith("200 {\"ec\":0") && list.contains("\"username\":\"" + name + "\""));
		assertTrue(list, list.contains("\"handle\":" + otherSession.getHandle() + ","));
		// the listing shows masked ids only
		assertTrue(list, !list.contains(otherId) && list.contains(ManagedSession.maskId(otherId)));

		long before = otherSession.getAccessed();
		Thread.sleep(20);
		String alive = call(other, "PUT", "/sessions/keepalive?activity=1", "");
		assertTrue(alive, alive.startsWith("200 {\"ec\":0"));
		assertTrue(otherSession.getAccessed() > before);

		// one's own session is not killed
		int own = ServerMain.getSessionManager().findSessionById(adminId).getHandle();
		String self = call(admin, "DELETE", "/sessions?sessions=" + own, null);
		assertTrue(self, self.contains("\"ec\":" + ResultCode.OPERATION_NOT_ALLOWED.getValue()));

		String killed = call(admin, "DELETE", "/sessions?sessions=" + otherSession.getHandle(), null);
		assertTrue(killed, killed.startsWith("200 {\"ec\":0") && !killed.contains("\"username\":\"" + name + "\""));
		assertNull(ServerMain.getSessionManager().findSessionById(otherId));
		assertEquals("administrator", otherSession.getKillerName());
		assertEquals(0, ServerMain.getUserRegistry().getUserByName(name).getSessionIds().length);
		assertTrue(call(other, "GET", "/sessions", null).startsWith("403"));
		assertTrue(call(admin, "GET", "/sessions", null).startsWith("200 {\"ec\":0"));
	}
}
