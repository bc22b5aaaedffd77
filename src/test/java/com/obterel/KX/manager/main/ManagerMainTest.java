package com.obterel.KX.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class ManagerMainTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	@Test
	public void startedServerAnswersOverHttpsAndRedirectsHttp() throws Exception {
		assertTrue(new File("KeDB").isDirectory());
		assertTrue(new File("KeLogDB").isDirectory());
		String reply = ServerFixture.call("GET", "/system/beforelogin", null);
		assertTrue(reply, reply.startsWith("200 {\"ec\":0"));

		HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:8080/ws/system/beforelogin").openConnection();
		http.setInstanceFollowRedirects(false);
		assertEquals(302, http.getResponseCode());
		assertEquals("https://localhost:8443/ws/system/beforelogin", http.getHeaderField("Location"));
	}

	@Test
	public void requestWithoutLoginIsRefusedAndLoginOpensTheApi() throws Exception {
		((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
		String refused = ServerFixture.call("GET", "/devices/rxs", null);
		assertTrue(refused, !refused.contains("\"RXs\""));
		String login = ServerFixture.login();
		assertTrue(login, login.startsWith("200 {\"ec\":0"));
		String rxs = ServerFixture.call("GET", "/devices/rxs", null);
		assertTrue(rxs, rxs.startsWith("200 {\"ec\":0") && rxs.contains("\"RXs\""));
	}

	@Test
	public void loginPageCallsAnswerJsonWhateverTheClientAccepts() throws Exception {
		String before = ServerFixture.send(ServerFixture.BASE, "GET", "/system/beforelogin", null, null, "*/*");
		assertTrue(before, before.startsWith("200 {\"ec\":0"));
		String login = ServerFixture.send(ServerFixture.BASE, "POST", "/system/login", "application/x-www-form-urlencoded",
				"username=administrator&password=password", "*/*");
		assertTrue(login, login.startsWith("200 {\"ec\":0"));
		String sessions = ServerFixture.send(ServerFixture.BASE, "GET", "/sessions", null, null, "text/html,*/*;q=0.8");
		assertTrue(sessions, sessions.startsWith("200 {\"ec\":0"));
	}

	@Test
	public void emptyJsonBodyReachesTheHandlerAsNull() throws Exception {
		ServerFixture.login();
		String target = ServerFixture.json("POST", "/devices/targets", "");
		assertTrue(target, target.startsWith("200 {\"ec\":" + ResultCode.INPUT_MISSING_OR_INVALID.getValue()));
		assertTrue(ServerFixture.json("POST", "/devices/targets", "no json").startsWith("400"));
	}
}
