package com.obterel.KX.manager.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ManagerMainTest {
	/** The server starts with a made-up licence file in its folder, which it refuses. */
	@BeforeClass
	public static void startServer() throws Exception {
		FileUtils.writeStringToFile(new File("license.keystore"), "made-up licence", StandardCharsets.US_ASCII);
		ServerFixture.start();
	}

	@AfterClass
	public static void removeLicenceFile() {
		new File("license.keystore").delete();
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
	public void licenceFileThatDoesNotVerifyIsRefused() throws Exception {
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
		String app = ServerFixture.call("POST", "/app/login", "username=administrator&password=password");
		assertTrue(app, app.startsWith("200 {\"ec\":" + ResultCode.LICENSE_INVALID.getValue() + ","));
		String before = ServerFixture.call("GET", "/system/beforelogin", null);
		assertTrue(before, before.contains("\"licenseValid\":false"));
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
