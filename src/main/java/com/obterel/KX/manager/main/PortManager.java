/*
 * Checks at startup which configured ports can be bound and picks free ports for derbyPort and
 * serverRedundancyPort. checkPorts reads the HTTP, HTTPS and device ports from the global settings
 * and records them, plus devicePort + 1, in usedPorts. It probes each one, and two UDP ports, by
 * binding and closing a socket. It then calls allocatePort so the two derived ports avoid
 * everything already recorded. The redundancy port is published in the static portRegistry under
 * the local host address, and the conflict flags are read through the getters after checkPorts has
 * run.
 */
package com.obterel.KX.manager.main;


import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import app.daemon.GlobalSettings;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class PortManager {

	private final static Logger logger = Log.getLogger(PortManager.class);

	/**
	 * Defaults used until checkPorts runs; derbyPort and serverRedundancyPort are also the first
	 * candidates allocatePort tries.
	 */
	private int derbyPort = 61527;
	private int serverRedundancyPort = 9120;
	private int httpPort = 8080;
	private int httpsPort = 8443;
	private int devicePort = 9110;
	/**
	 * Set true only by checkPorts and never reset to false.
	 */
	private boolean httpConflict = false;
	private boolean httpsConflict = false;
	private boolean deviceConflict = false;
	private boolean deviceCliConflict = false;
	private boolean udpConflict = false;
	private boolean previewConflict = false;
	/**
	 * Grows across checkPorts calls and also gets every candidate allocatePort rejects, because
	 * allocatePort adds to the list it is given.
	 */
	private ArrayList<Integer> usedPorts = new ArrayList<>();
	/**
	 * Shared by all instances and threads; a later registerPort for the same address replaces the
	 * earlier port.
	 */
	private static ConcurrentHashMap<String, Integer> portRegistry = new ConcurrentHashMap<>();

	/**
	 * Returns -1 when nothing is registered. A null ip makes ConcurrentHashMap throw, which is
	 * caught, so it also gives -1.
	 */
	public static int getRegisteredPort(final String ip) {
		try {
			if (!portRegistry.containsKey(ip)) {
				return -1;
			}
			return portRegistry.get(ip);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * A null ip throws inside put; the exception is printed and nothing is stored.
	 */
	public static void registerPort(final String ip, final int port) {
		try {
			portRegistry.put(ip, port);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void checkPorts() {
		GlobalSettings settings = ServerMain.getDatabaseService().getGlobalSettings();
		httpsPort = settings.getHttps();
		// The configured ports are recorded before probing, so allocatePort skips them even when
		// they were free.
		usedPorts.add(httpsPort);
		httpPort = settings.getHttp();
		usedPorts.add(httpPort);
		devicePort = settings.getDeviceInterfacePort();
		usedPorts.add(devicePort);
		usedPorts.add(devicePort + 1);

		String httpPortTestResult = "OK";
		String httpsPortTestResult = "OK";
		String devicePortTestResult = "OK";
		String deviceCliPortTestResult = "OK";
		String udpPortTestResult = "OK";
		String previewPortTestResult = "OK";

		// testTcpPort returns -2 on any bind failure, so a negative result means the port could
		// not be bound right now.
		if (testTcpPort(httpPort) < 0) {
			httpConflict = true;
			httpPortTestResult = "Conflict!";
		}
		if (testTcpPort(httpsPort) < 0) {
			httpsConflict = true;
			httpsPortTestResult = "Conflict!";
		}
		if (testTcpPort(devicePort) < 0) {
			deviceConflict = true;
			devicePortTestResult = "Conflict!";
		}
		if (testTcpPort(devicePort + 1) < 0) {
			deviceCliConflict = true;
			deviceCliPortTestResult = "Conflict!";
		}
		// UDP ports are probed but not added to usedPorts, so allocatePort can still choose the
		// same number for TCP.
		if (testUdpPort(ServerMain.getWebConfig().getUdpListenPort()) < 0) {
			udpConflict = true;
			udpPortTestResult = "Conflict!";
		}
		if (testUdpPort(9120) < 0) {
			previewConflict = true;
			previewPortTestResult = "Conflict!";
		}

		// get free derby port
		derbyPort = allocatePort(usedPorts, derbyPort, 64000);
		if (derbyPort > 0) {
			usedPorts.add(derbyPort);
		}

		// get free server redundancy port
		serverRedundancyPort = allocatePort(usedPorts, serverRedundancyPort, 31000);
		if (serverRedundancyPort > 0) {
			usedPorts.add(serverRedundancyPort);
		}
		// This runs even when allocation returned -1, and getRegisteredPort then reports -1 for
		// this address.
		PortManager.registerPort(ServerMain.getLocalHostAddress(), serverRedundancyPort);

		// show result
		System.out.println("========================PortManager================================");
		System.out.println(" http(" + httpPortTestResult + "): " + httpPort + "       | https(" + httpsPortTestResult
				+ "): " + httpsPort);
		System.out
				.println(" device SSL(" + devicePortTestResult + "): " + devicePort + " | CLI(" + deviceCliPortTestResult
						+ "): " + (devicePort + 1));
		System.out.println(" UDP(" + udpPortTestResult + "): " + ServerMain.getWebConfig().getUdpListenPort()
				+ "        | preview UDP(" + previewPortTestResult + "): " + 9120);
		System.out.println(" derby: " + derbyPort + "         | server redundancy: " + serverRedundancyPort);
		System.out.println("===================================================================");

		if (this.isHttpConflict()) {
			logger.warn("HTTP port Conflict : " + httpPort);
		}
		if (this.isHttpsConflict()) {
			logger.warn("HTTPS port Conflict : " + httpsPort);
		}
		if (this.isDeviceConflict()) {
			logger.warn("device port Conflict : " + devicePort);
		}
		if (this.isDeviceCliConflict()) {
			logger.warn("deviceCLI port Conflict : " + (devicePort + 1));
		}
		if (this.isUdpConflict()) {
			logger.warn("UDP Listen port Conflict : " + ServerMain.getWebConfig().getUdpListenPort());
		}
		if (this.isPreviewConflict()) {
			logger.warn("UDP Preview port Conflict : 9120");
		}
	}

	/**
	 * Tries the given port first, then random ones, and returns the first candidate that is not
	 * forbidden and can be bound. Each candidate that fails to bind is added to forbiddenArray so
	 * it is not tried again.
	 */
	private int allocatePort(ArrayList<Integer> forbiddenArray, int port, int modulo) {
		boolean conflict = true;
		Random r = new Random();

		try {
			do {
				if (port == 0) {
					port = r.nextInt(modulo) + 1024; // port 0-1023 is privileged
				}
				// A candidate already in the list is never probed; it only triggers another random
				// draw.
				if (!forbiddenArray.contains(port)) {
					conflict = false;
					if (testTcpPort(port) > 0) {
						break;
					} else {
						conflict = true;
					}
					forbiddenArray.add(port);
					port = 0;
				} else {
					port = 0;
				}
			} while (conflict);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// conflict stays true only when an exception ends the search before a candidate is
		// accepted.
		if (conflict) {
			return -1;
		}
		return port;
	}

	/**
	 * Binds on all interfaces and closes at once, returning the port on success and -2 for any
	 * exception; another process can take the port after this probe.
	 */
	private int testTcpPort(int port) {
		try {
			@SuppressWarnings({ "unused", "resource" })
			ServerSocket dummy = new ServerSocket(port);
			dummy.close();
			return port;
		} catch (Exception e) {
		}
		return -2;
	}

	/**
	 * Same probe for UDP, using a MulticastSocket bound to the port.
	 */
	private int testUdpPort(int port) {
		try {
			@SuppressWarnings({ "unused", "resource" })
			MulticastSocket dummy = new MulticastSocket(port);
			dummy.close();
			return port;
		} catch (Exception e) {
		}
		return -2;
	}

	public int getServerRedundancyPort() {
		return serverRedundancyPort;
	}

	public int getDerbyPort() {
		return derbyPort;
	}

	public boolean isHttpConflict() {
		return httpConflict;
	}

	public boolean isHttpsConflict() {
		return httpsConflict;
	}

	public boolean isDeviceConflict() {
		return deviceConflict;
	}

	public boolean isDeviceCliConflict() {
		return deviceCliConflict;
	}

	public boolean isUdpConflict() {
		return udpConflict;
	}
	
	public boolean isPreviewConflict() {
		return previewConflict;
	}
}
