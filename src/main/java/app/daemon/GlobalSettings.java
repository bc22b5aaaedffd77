/*
 * The manager's global settings, kept as JSON under the GLOBAL key: identity, web and device
 * ports, login and connection options, alert options and automatic restart. getDEFAULT gives a
 * fresh object with the defaults, and diff reports in a bit mask which groups of settings differ.
 */
package app.daemon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import encoding.ConfigBase;
import feature.SessionResumeFeature;
import org.codehaus.jackson.annotate.JsonIgnore;

public class GlobalSettings extends ConfigBase {
	private static final int DIFF_NAME = 0x1;
	private static final int DIFF_PORTS = 0x2;
	private static final int DIFF_ANONYMOUS = 0x4;
	private static final int DIFF_PERMISSION = 0x8;
	private static final int DIFF_ALERT = 0x10;
	private static final int DIFF_LOGOUT = 0x20;
	private static final int DIFF_RESTART = 0x40;
	private static final int DIFF_HOST_FILTER = 0x80;
	private static final int DIFF_RX_LOGIN = 0x400;
	private static final int DIFF_FEATURES = 0x1000;
	private static final int DIFF_CONNECTION = 0x4000;
	private static final int DIFF_SERVICES = 0x80000;
	private static final int DIFF_DESCRIPTION = 0x10000000;

	private String managerId = "";
	private String managerName = "KX Manager";
	private String managerDescription = "";
	private int http = 8080;
	private int https = 8443;
	private int deviceInterfacePort = 9110;
	private String anonymousUserId = "";
	private byte defaultPerm = 0;
	private byte allowedConnectionMode = 0;
	private byte[] txClientAccessModeArray = new byte[] { 4, 2, 1 };
	private boolean connectCheckEnabled = true;
	private boolean rxLoginRequired = true;
	private String[] loginNotRequiredRxIds = new String[0];
	private int rxPushPullLogin = 0;
	private boolean rfidLoginEnable = false;
	private int boundlessSwitchingFocus = 0;
	private int VHUB = 0;
	private int cliMode = 0;
	private boolean beeper = true;
	private boolean popupAlertEnable = true;
	private int cckmLogoutTimeout = 0;
	private int restartMonth = 0;
	private String restartDateTime = "";
	private boolean hostFilterEnabled = false;
	private String hostAllowedList = "";
	private boolean targetRedundancysEnable = false;
	private Map<String, Object> featureParameters = new LinkedHashMap<>();
	private String licenseInfo = "";
	private String sessionId;

	public static GlobalSettings getDEFAULT() {
		GlobalSettings s = new GlobalSettings();
		s.featureParameters.put(SessionResumeFeature.KEY, new SessionResumeFeature()); // off, with its default timeout
		return s;
	}

	/** Copies every setting of the source into this object. */
	public void copyFrom(GlobalSettings source) {
		try {
			for (Field f : GlobalSettings.class.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()))
					f.set(this, f.get(source));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		featureParameters = new LinkedHashMap<>(source.featureParameters);
		// The copy's feature is its own: a change made to it is one that diff finds.
		featureParameters.computeIfPresent(SessionResumeFeature.KEY, (k, v) -> SessionResumeFeature.from(v));
	}

	/** Bit mask of the setting groups (DIFF_*) that differ in other; 0 when nothing differs. */
	public int diff(GlobalSettings o) {
		int d = 0;
		if (!Objects.equals(managerName, o.managerName))
			d |= DIFF_NAME;
		if (http != o.http || https != o.https || deviceInterfacePort != o.deviceInterfacePort)
			d |= DIFF_PORTS;
		if (!Objects.equals(anonymousUserId, o.anonymousUserId))
			d |= DIFF_ANONYMOUS;
		if (defaultPerm != o.defaultPerm)
			d |= DIFF_PERMISSION;
		if (beeper != o.beeper || popupAlertEnable != o.popupAlertEnable)
			d |= DIFF_ALERT;
		if (cckmLogoutTimeout != o.cckmLogoutTimeout)
			d |= DIFF_LOGOUT;
		if (restartMonth != o.restartMonth || !Objects.equals(restartDateTime, o.restartDateTime))
			d |= DIFF_RESTART;
		if (hostFilterEnabled != o.hostFilterEnabled || !Objects.equals(hostAllowedList, o.hostAllowedList))
			d |= DIFF_HOST_FILTER;
		if (rxLoginRequired != o.rxLoginRequired || rxPushPullLogin != o.rxPushPullLogin
				|| rfidLoginEnable != o.rfidLoginEnable || !Arrays.equals(loginNotRequiredRxIds, o.loginNotRequiredRxIds))
			d |= DIFF_RX_LOGIN;
		if (!Objects.equals(featureParameters, o.featureParameters) || targetRedundancysEnable != o.targetRedundancysEnable)
			d |= DIFF_FEATURES;
		if (allowedConnectionMode != o.allowedConnectionMode || connectCheckEnabled != o.connectCheckEnabled
				|| boundlessSwitchingFocus != o.boundlessSwitchingFocus || VHUB != o.VHUB
				|| !Arrays.equals(txClientAccessModeArray, o.txClientAccessModeArray))
			d |= DIFF_CONNECTION;
		if (cliMode != o.cliMode)
			d |= DIFF_SERVICES;
		if (!Objects.equals(managerDescription, o.managerDescription))
			d |= DIFF_DESCRIPTION;
		return d;
	}

	/** Ports within 1..65535 and all three different. */
	@JsonIgnore
	public boolean isValid() {
		return http > 0 && http < 65536 && https > 0 && https < 65536 && deviceInterfacePort > 0
				&& deviceInterfacePort < 65536 && http != https && http != deviceInterfacePort
				&& https != deviceInterfacePort;
	}

	/** Drops what only the server needs (the id of the session that saved the settings). */
	public void prepareForClient() {
		sessionId = null;
	}

	public String getManagerId() { return managerId; }
	public void setManagerId(String managerId) { this.managerId = managerId; }
	public String getManagerName() { return managerName; }
	public void setManagerName(String managerName) { this.managerName = managerName; }
	public String getManagerDescription() { return managerDescription; }
	public void setManagerDescription(String managerDescription) { this.managerDescription = managerDescription; }
	public int getHttp() { return http; }
	public void setHttp(int http) { this.http = http; }
	public int getHttps() { return https; }
	public void setHttps(int https) { this.https = https; }
	public int getDeviceInterfacePort() { return deviceInterfacePort; }
	public void setDeviceInterfacePort(int deviceInterfacePort) { this.deviceInterfacePort = deviceInterfacePort; }
	public String getAnonymousUserId() { return anonymousUserId; }
	public void setAnonymousUserId(String anonymousUserId) { this.anonymousUserId = anonymousUserId; }
	public byte getDefaultPerm() { return defaultPerm; }
	public void setDefaultPerm(byte defaultPerm) { this.defaultPerm = defaultPerm; }
	public byte getAllowedConnectionMode() { return allowedConnectionMode; }
	public void setAllowedConnectionMode(byte allowedConnectionMode) { this.allowedConnectionMode = allowedConnectionMode; }
	public byte[] getTxClientAccessModeArray() { return txClientAccessModeArray; }
	public void setTxClientAccessModeArray(byte[] modes) { this.txClientAccessModeArray = modes; }
	public boolean isConnectCheckEnabled() { return connectCheckEnabled; }
	public void setConnectCheckEnabled(boolean connectCheckEnabled) { this.connectCheckEnabled = connectCheckEnabled; }
	public boolean isRxLoginRequired() { return rxLoginRequired; }
	public void setRxLoginRequired(boolean rxLoginRequired) { this.rxLoginRequired = rxLoginRequired; }
	public String[] getLoginNotRequiredRxIds() { return loginNotRequiredRxIds; }
	public void setLoginNotRequiredRxIds(String[] ids) { this.loginNotRequiredRxIds = ids; }
	public int getRxPushPullLogin() { return rxPushPullLogin; }
	public void setRxPushPullLogin(int rxPushPullLogin) { this.rxPushPullLogin = rxPushPullLogin; }
	public boolean getRfidLoginEnable() { return rfidLoginEnable; }
	public void setRfidLoginEnable(boolean rfidLoginEnable) { this.rfidLoginEnable = rfidLoginEnable; }
	public int getBoundlessSwitchingFocus() { return boundlessSwitchingFocus; }
	public void setBoundlessSwitchingFocus(int focus) { this.boundlessSwitchingFocus = focus; }
	public int getVHUB() { return VHUB; }
	public void setVHUB(int vhub) { this.VHUB = vhub; }
	public int getCliMode() { return cliMode; }
	public void setCliMode(int cliMode) { this.cliMode = cliMode; }
	public boolean isBeeper() { return beeper; }
	public void setBeeper(boolean beeper) { this.beeper = beeper; }
	public boolean getPopupAlertEnable() { return popupAlertEnable; }
	public void setPopupAlertEnable(boolean popupAlertEnable) { this.popupAlertEnable = popupAlertEnable; }
	public int getCckmLogoutTimeout() { return cckmLogoutTimeout; }
	public void setCckmLogoutTimeout(int cckmLogoutTimeout) { this.cckmLogoutTimeout = cckmLogoutTimeout; }
	public int getRestartMonth() { return restartMonth; }
	public void setRestartMonth(int restartMonth) { this.restartMonth = restartMonth; }
	public String getRestartDateTime() { return restartDateTime; }
	public void setRestartDateTime(String restartDateTime) { this.restartDateTime = restartDateTime; }
	public boolean isHostFilterEnabled() { return hostFilterEnabled; }
	public void setHostFilterEnabled(boolean hostFilterEnabled) { this.hostFilterEnabled = hostFilterEnabled; }
	public String getHostAllowedList() { return hostAllowedList; }
	public void setHostAllowedList(String hostAllowedList) { this.hostAllowedList = hostAllowedList; }
	public boolean getTargetRedundancysEnable() { return targetRedundancysEnable; }
	public void setTargetRedundancysEnable(boolean enable) { this.targetRedundancysEnable = enable; }
	public Map<String, Object> getFeatureParameters() { return featureParameters; }
	public void setFeatureParameters(Map<String, Object> featureParameters) { this.featureParameters = featureParameters; }
	public String getLicenseInfo() { return licenseInfo; }
	public void setLicenseInfo(String licenseInfo) { this.licenseInfo = licenseInfo; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
}
