/*
 * What the client app is told about the server it talks to.
 */
package info;

import com.obterel.KX.manager.main.ServerMain;

public class AppInformation {
	private final String version = ServerMain.getVersion();
	private final long serverTime = System.currentTimeMillis();
	private final boolean licenseValid = ServerMain.isPlatformReady();

	public String getVersion() {
		return version;
	}

	public long getServerTime() {
		return serverTime;
	}

	public boolean isLicenseValid() {
		return licenseValid;
	}
}
