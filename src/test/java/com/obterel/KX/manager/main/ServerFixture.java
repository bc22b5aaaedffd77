package com.obterel.KX.manager.main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.net.DeviceStandIn;

/**
 * Starts the whole server once per test run, the way ManagerMain starts it, in surefire's working
 * folder (target/test-run), and offers HTTPS calls to it that trust its self-signed key.
 */
public final class ServerFixture {
	public static final String BASE = "https://localhost:8443/ws";
	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		trustServers();
		ManagerMain.main(new String[0]);
		started = true;
	}

	/** Keeps cookies and trusts the servers' self-signed keys, for HTTPS calls to them. */
	public static void trustServers() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		HttpsURLConnection.setDefaultSSLSocketFactory(DeviceStandIn.trustAll().getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> true);
	}

	/**
	 * Logs in as the default user, after the page's first request as a browser makes it (on a fresh
	 * cookie store the login reply would otherwise carry two session cookies); the session cookie
	 * is kept for later calls.
	 */
	public static String login() throws Exception {
		return login(BASE);
	}

	/** As login, on the server whose API is at base (https://host:8443/ws). */
	public static String login(String base) throws Exception {
		send(base, "GET", "/system/beforelogin", null, null);
		return send(base, "POST", "/system/login", "application/x-www-form-urlencoded", "username=administrator&password=password");
	}

	/** The status line's code and the body, as "code body". A form body is sent for POST and PUT. */
	public static String call(String method, String path, String form) throws Exception {
		return send(BASE, method, path, "application/x-www-form-urlencoded", form);
	}

	/** As call, with a JSON body (or none). */
	public static String json(String method, String path, String body) throws Exception {
		return send(BASE, method, path, "application/json", body);
	}

	/** One call to the server whose API is at base; a body of the given type is sent when not null. */
	public static String send(String base, String method, String path, String type, String content) throws Exception {
		return send(base, method, path, type, content, "application/json");
	}

	/** As send, with the Accept header that the client sends. */
	public static String send(String base, String method, String path, String type, String content, String accept) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Accept", accept);
		if (content != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
		}
		return code + " " + body.toString("UTF-8");
	}
}
