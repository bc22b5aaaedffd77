/*
 * Entry point. main creates the session manager and the login service, starts ServerMain, builds
 * the self descriptor, then the web server and the device ports on the web config, and switches
 * the working mode on (off on a standby). restart stops everything and starts the same command line again in a new
 * process, which then binds the ports in the web config.
 */
package com.obterel.KX.manager.main;

import app.daemon.WebConfig;
import app.net.PortListenerService;
import app.net.Probe;

import com.obterel.KX.manager.security.SecurityContext;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.webserver.EmbeddedWebServer;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.thread.ShutdownThread;

public class ManagerMain {
	private static final Logger logger = Log.getLogger(ManagerMain.class);

	/**
	 * Set by the -dev argument: the web folder is then read from src/main/webapp.
	 */
	public static boolean devMode = false;

	private static String[] mainArgs = new String[0];

	public static void main(String[] args) throws Exception {
		mainArgs = args;
		devMode = Arrays.asList(args).contains("-dev");
		if (!InstanceListener.open()) {
			logger.warn("Another manager is running in {}", new File("").getAbsolutePath());
			System.exit(-1);
		}

		KxSessionManager sessionManager = new KxSessionManager();
		ServerMain.setSessionManager(sessionManager);
		LoginService loginService = new SecurityContext();
		ServerMain.setLoginService(loginService);

		ServerMain.startServer();
		// ServerGroup has made the self descriptor while starting; made here only when it has not.
		ServerMain.getLocalServer();

		WebConfig webConfig = ServerMain.getWebConfig();
		EmbeddedWebServer webServer = new EmbeddedWebServer(webConfig, sessionManager, loginService);
		ServerMain.setWebServer(webServer);
		webServer.start();
		// The session manager runs now: the sessions saved before an automatic restart come back.
		AutoRestartManager.restoreSessionSnapshots();

		PortListenerService ports = new PortListenerService(webConfig, webServer);
		ServerMain.setLifecycleManager(ports);
		ports.start();
		Probe.start();
		// On a signal the web server and the ports stop before ServerMain, which closes the
		// databases.
		ShutdownThread.register(0, webServer);
		ShutdownThread.deregister(ServerMain.getInstance());
		ShutdownThread.register(ServerMain.getInstance());

		// The self descriptor takes the group's state (1 standby, 2 working), so that a take-over
		// later reads as 1 to 2; a standby starts with working mode off and its device ports closed.
		redundancy.ServerGroup.getInstance().setGlobalServerStatus();
		logger.info("KX manager {} started: https port {}, device port {}", ServerMain.getVersion(),
				webConfig.getHttpsPort(), webConfig.getDeviceInterfacePort());
	}

	/**
	 * Restarts the process after delayMs milliseconds on a separate thread.
	 */
	public static void restart(String reason, int delayMs) throws IOException {
		logger.info("Restart in {} ms ({})", delayMs, reason);
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(delayMs);
				restart((Runnable) null);
			} catch (Exception e) {
				logger.warn("Restart failed", e);
			}
		}, "Restart_Timer");
		t.start();
	}

	/**
	 * Stops the web server, the device ports and ServerMain, runs beforeStart, then starts the same
	 * java command line again and ends this process.
	 */
	public static void restart(Runnable beforeStart) throws IOException {
		stopQuietly(ServerMain.getWebServer());
		stopQuietly(ServerMain.getLifecycleManager());
		stopQuietly(ServerMain.getInstance());
		InstanceListener.close();
		if (beforeStart != null)
			beforeStart.run();

		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(ManagerMain.class.getName());
		cmd.addAll(Arrays.asList(mainArgs));
		new ProcessBuilder(cmd).inheritIO().start();
		logger.info("New manager process started, exiting");
		System.exit(0);
	}

	/**
	 * Restarts the process a few seconds later, so the caller's reply still goes out and the new
	 * process binds the ports now in the web config.
	 */
	public static void restartServer(String sessionId) throws IOException {
		restart(sessionId, 3000);
	}

	private static void stopQuietly(org.eclipse.jetty.util.component.LifeCycle lifeCycle) {
		if (lifeCycle == null)
			return;
		try {
			lifeCycle.stop();
		} catch (Exception e) {
			logger.warn("Stop failed", e);
		}
	}
}
