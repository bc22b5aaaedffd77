/*
 * Run-time configuration of the web server and the device listeners: HTTP/HTTPS ports (copied in
 * from GlobalSettings), the web application folder or war and its temp folder, the SSL context
 * over the keystore that KeyStoreManager names, the device, SDK, server and UDP ports, the device
 * idle handling and the application version.
 */
package app.daemon;

import java.io.File;

import com.obterel.KX.manager.security.KeyStoreManager;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class WebConfig {
	public static final String VERSION = "1.0.091.1";

	private int maxThreads = 200;
	private int httpPort = 8080;
	private int httpsPort = 8443;
	private int deviceInterfacePort = 9110;
	private boolean deviceInterfaceSSL = true;
	private int sdkSSLPort = 9111;
	private int serverListenPort = 9120;
	private int udpListenPort = 9110;
	private int broadcastPort = 9110;
	private int deviceNetIdleTime = 30000;
	private int retryBeforeClose = 3;
	private boolean autoAddDevice = false;
	private String war = null;
	private String webPath = "webapp";
	private String warTempPath = "wartemp";
	private SslContextFactory sslContextFactory;

	public int getMaxThreads() { return maxThreads; }
	public int getHttpPort() { return httpPort; }
	public void setHttpPort(int httpPort) { this.httpPort = httpPort; }
	public int getHttpsPort() { return httpsPort; }
	public void setHttpsPort(int httpsPort) { this.httpsPort = httpsPort; }
	public int getDeviceInterfacePort() { return deviceInterfacePort; }
	public void setDeviceInterfacePort(int deviceInterfacePort) { this.deviceInterfacePort = deviceInterfacePort; }
	public boolean isDeviceInterfaceSSL() { return deviceInterfaceSSL; }
	/** With SSL on, devices use the device interface port over TLS. */
	public int getDeviceInterfaceSSLPort() { return deviceInterfacePort; }
	public int getSdkSSLPort() { return sdkSSLPort; }
	public int getServerListenPort() { return serverListenPort; }
	public int getServerSslListenPort() { return serverListenPort; }
	public int getUdpListenPort() { return udpListenPort; }
	public int getBroadcastPort() { return broadcastPort; }
	public int getDeviceNetIdleTime() { return deviceNetIdleTime; }
	public int getRetryBeforeClose() { return retryBeforeClose; }
	public boolean isAutoAddDevice() { return autoAddDevice; }
	public String getVersion() { return VERSION; }

	/** The war file, or null to serve the web folder (see getWebPath). */
	public String getWar() {
		return war;
	}

	/** In devMode the web folder of the source tree, src/main/webapp. */
	public String getWebPath() {
		return new File(com.obterel.KX.manager.main.ManagerMain.devMode ? "src/main/webapp" : webPath).getAbsolutePath();
	}

	public String getWarTempPath() {
		return new File(warTempPath).getAbsolutePath();
	}

	/** One SSL context for all TLS connectors, built on first use over KeyStoreManager's keystore. */
	@JsonIgnore
	public synchronized SslContextFactory getSslContextFactory() {
		if (sslContextFactory == null) {
			SslContextFactory f = new SslContextFactory();
			f.setKeyStorePath(KeyStoreManager.getKeyStorePath());
			f.setKeyStorePassword(KeyStoreManager.getKeyStorePassword());
			f.setKeyManagerPassword(KeyStoreManager.getKeyStorePassword());
			sslContextFactory = f;
		}
		return sslContextFactory;
	}
}
