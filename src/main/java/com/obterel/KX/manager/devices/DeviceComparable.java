/*
 * The stored settings and reported state of one device, below DeviceBase2: type code, mode,
 * status (with the status held before the last drop to 0), managed flag, address, MAC, location,
 * versions, the network, manager, security, stream and logging settings that the device reports
 * as properties, the alarm settings, and the link, DI, power-supply and sensor words the device
 * sends. compareTo returns a bit mask of the setting groups that differ from another device.
 */
package com.obterel.KX.manager.devices;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.codehaus.jackson.annotate.JsonIgnore;

import com.obterel.KX.manager.main.IpAddressUtil;
import util.StringUtil;

public abstract class DeviceComparable extends BaseEntity {
	public static final int DIFF_NAME = 0x01;
	public static final int DIFF_NETWORK = 0x02;
	public static final int DIFF_MANAGER = 0x04;
	public static final int DIFF_SECURITY = 0x08;
	public static final int DIFF_STREAMS = 0x10;
	public static final int DIFF_LOGGING = 0x20;
	public static final int DIFF_LOCATION = 0x40;

	private int deviceType;
	private int mode;
	private volatile int status;
	private int oldStatus;
	private boolean managed;
	private String address = "";
	private int port;
	private String macAddress = "";
	private String locationId;
	private String location = "";
	private String devKtype = "";
	private String fwVersion = "";
	private String hwVersion = "";
	private String fpgaVersion = "";
	private int ipInstallerFlag;
	private boolean dhcpFlag = true;
	private String ipAddr = "";
	private String netmask = "";
	private String gw = "";
	private boolean dnsFlag = true;
	private String dns1 = "";
	private String dns2 = "";
	private String managerIP = "";
	private int managerPort;
	private int modeFlag;
	private boolean passwdEnFlag;
	private String password = "";
	private boolean videoEnFlag;
	private boolean audioEnFlag;
	private boolean usbEnFlag;
	private boolean rsEnFlag;
	private boolean logToAtenSrvEn;
	private String atenLogSrvMac = "";
	private int atenLogSrvPort = 9000;
	private boolean logToLogSrvEn;
	private String logSrvIP = "";
	private int logSrvPort = 514;
	private int alarmEffect = 1;
	private int alarmDataExist;
	private String alarmFileName = "";
	private int st200;
	private byte[] txAlarm;
	private short[] netLinks;
	private short[] backNetLinks;
	private int[] diStatus;
	private int[] backDiStatus;
	private short[] powerSupply;
	private short[] sensorStates;

	public DeviceComparable(DeviceComparable other) {
		super(other);
		copySettingsFrom(other);
		deviceType = other.deviceType;
		status = other.status;
		oldStatus = other.oldStatus;
		managed = other.managed;
		address = other.address;
		port = other.port;
		macAddress = other.macAddress;
		fwVersion = other.fwVersion;
		hwVersion = other.hwVersion;
		fpgaVersion = other.fpgaVersion;
		st200 = other.st200;
		txAlarm = other.txAlarm;
	}

	public DeviceComparable(String id, String name, String ip, int port, int status) {
		super(id, name, "");
		this.address = ip;
		this.port = port;
		this.status = status;
	}

	public DeviceComparable(String id, String name, String description, String locationId, int deviceType, int mode,
			String ip, int status, String mac) {
		super(id, name, description);
		this.locationId = locationId;
		this.deviceType = deviceType;
		this.mode = mode;
		this.address = ip;
		this.status = status;
		this.macAddress = mac;
	}

	/**
	 * A device announced by its handshake: id, name, type, versions, address and ST200 flag come
	 * from the config.
	 */
	public DeviceComparable(DeviceConfig config, int status) {
		super(StringUtil.bytesToId(config.devId), config.devName, "");
		this.status = status;
		update(config);
	}

	/**
	 * Takes what a new handshake of the same device reports.
	 */
	public void update(DeviceConfig config) {
		deviceType = TypeCodes.getDeviceType(config.devType);
		hwVersion = formatVersion(config.hwVersion);
		fwVersion = formatVersion(config.fwVersion);
		st200 = config.st200;
		if (config.ipAddr != null) {
			try {
				address = InetAddress.getByAddress(config.ipAddr).getHostAddress();
			} catch (UnknownHostException e) {
				// a 4-byte array always converts
			}
		}
		if (isBlankId() && config.devId != null)
			setId(StringUtil.bytesToId(config.devId));
		// No report in the tree carries a MAC, and deviceMac is NOT NULL UNIQUE; the seed rows
		// (DefaultDeviceRows) pair each id with the MAC of its last six bytes, so it is taken so.
		if (macAddress.isEmpty() && config.devId != null) {
			StringBuilder mac = new StringBuilder();
			for (int i = Math.max(0, config.devId.length - 6); i < config.devId.length; i++)
				mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", config.devId[i]));
			macAddress = mac.toString();
		}
	}

	/**
	 * Version word as major.minor.build (build zero-padded to three digits, so the text compares in
	 * version order).
	 */
	public static String formatVersion(int v) {
		return String.format("%d.%d.%03d", (v >>> 24) & 0xff, (v >>> 16) & 0xff, v & 0xffff);
	}

	/**
	 * Takes the settings a user or the device can change (names, location, network, manager,
	 * security, stream, logging and alarm settings), but not identity, status or versions. Returns
	 * the DIFF_ bits of the groups that differed before the copy.
	 */
	public int copySettingsFrom(DeviceComparable o) {
		int diff = compareTo(o);
		setName(o.getName());
		setDescription(o.getDescription());
		mode = o.mode;
		locationId = o.locationId;
		location = o.location;
		devKtype = o.devKtype;
		ipInstallerFlag = o.ipInstallerFlag;
		dhcpFlag = o.dhcpFlag;
		ipAddr = o.ipAddr;
		netmask = o.netmask;
		gw = o.gw;
		dnsFlag = o.dnsFlag;
		dns1 = o.dns1;
		dns2 = o.dns2;
		managerIP = o.managerIP;
		managerPort = o.managerPort;
		modeFlag = o.modeFlag;
		passwdEnFlag = o.passwdEnFlag;
		password = o.password;
		videoEnFlag = o.videoEnFlag;
		audioEnFlag = o.audioEnFlag;
		usbEnFlag = o.usbEnFlag;
		rsEnFlag = o.rsEnFlag;
		logToAtenSrvEn = o.logToAtenSrvEn;
		atenLogSrvMac = o.atenLogSrvMac;
		atenLogSrvPort = o.atenLogSrvPort;
		logToLogSrvEn = o.logToLogSrvEn;
		logSrvIP = o.logSrvIP;
		logSrvPort = o.logSrvPort;
		alarmEffect = o.alarmEffect;
		alarmDataExist = o.alarmDataExist;
		alarmFileName = o.alarmFileName;
		return diff;
	}

	/**
	 * 0 when the settings equal those of other; otherwise the DIFF_ bits of the groups that differ.
	 */
	public int compareTo(DeviceComparable o) {
		int r = 0;
		if (!StringUtil.equalsSafe(getName(), o.getName()) || !StringUtil.equalsSafe(getDescription(), o.getDescription()))
			r |= DIFF_NAME;
		if (ipInstallerFlag != o.ipInstallerFlag || dhcpFlag != o.dhcpFlag || dnsFlag != o.dnsFlag
				|| !StringUtil.equalsSafe(ipAddr, o.ipAddr) || !StringUtil.equalsSafe(netmask, o.netmask)
				|| !StringUtil.equalsSafe(gw, o.gw) || !StringUtil.equalsSafe(dns1, o.dns1)
				|| !StringUtil.equalsSafe(dns2, o.dns2))
			r |= DIFF_NETWORK;
		if (mode != o.mode || modeFlag != o.modeFlag || managerPort != o.managerPort
				|| !StringUtil.equalsSafe(managerIP, o.managerIP))
			r |= DIFF_MANAGER;
		if (passwdEnFlag != o.passwdEnFlag || !StringUtil.equalsSafe(password, o.password))
			r |= DIFF_SECURITY;
		if (videoEnFlag != o.videoEnFlag || audioEnFlag != o.audioEnFlag || usbEnFlag != o.usbEnFlag
				|| rsEnFlag != o.rsEnFlag)
			r |= DIFF_STREAMS;
		if (logToAtenSrvEn != o.logToAtenSrvEn || logToLogSrvEn != o.logToLogSrvEn
				|| atenLogSrvPort != o.atenLogSrvPort || logSrvPort != o.logSrvPort
				|| !StringUtil.equalsSafe(atenLogSrvMac, o.atenLogSrvMac) || !StringUtil.equalsSafe(logSrvIP, o.logSrvIP))
			r |= DIFF_LOGGING;
		if (!StringUtil.equalsSafe(locationId, o.locationId) || !StringUtil.equalsSafe(location, o.location))
			r |= DIFF_LOCATION;
		return r;
	}

	/**
	 * The property table of this kind of device.
	 */
	public abstract PropertyMapper getAllowedProperties();

	@JsonIgnore
	public DeviceModel getDeviceModel() {
		return TypeCodes.getModel(deviceType);
	}

	public boolean isTransmitter() {
		return TypeCodes.isTransmitter(deviceType);
	}

	public boolean isReceiver() {
		return TypeCodes.isReceiver(deviceType);
	}

	public boolean isDualVideo() {
		return getDeviceModel().isDualMonitor();
	}

	public boolean isMRReceiver() {
		return isReceiver() && getDeviceModel().isMultiReceiver();
	}

	public boolean isCNVersion() {
		return getDeviceModel().supportsCn();
	}

	@JsonIgnore
	public String getUpgradeModuleName() {
		return getDeviceModel().getModelName();
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * A drop to 0 keeps the status it ended, which getOldStatus hands back when the device returns.
	 */
	public void setStatus(int status) {
		if (status == 0 && this.status != 0)
			oldStatus = this.status;
		this.status = status;
	}

	@JsonIgnore
	public int getOldStatus() {
		return oldStatus;
	}

	public boolean isManaged() {
		return managed;
	}

	public void setManaged(boolean managed) {
		this.managed = managed;
	}

	/**
	 * The device address, or null when none is known or it does not resolve.
	 */
	@JsonIgnore
	public InetAddress getActiveIPAddr() {
		if (StringUtil.isEmpty(address))
			return null;
		try {
			return InetAddress.getByName(address);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public String getIpaddr4() {
		return address;
	}

	public void setIpaddr4(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	/** The address as the device lists of the protocol carry it (4 bytes for IPv4). */
	@JsonIgnore
	public byte[] getIpAddrBytes() {
		return IpAddressUtil.toAddressBytes(address);
	}

	public String getMacAddressStr() {
		return macAddress;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDevKtype() {
		return devKtype;
	}

	public void setDevKtype(String devKtype) {
		this.devKtype = devKtype;
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public String getHwVersion() {
		return hwVersion;
	}

	public String getFPGAVersion() {
		return fpgaVersion;
	}

	public void setFPGAVersion(String fpgaVersion) {
		this.fpgaVersion = fpgaVersion;
	}

	public int getIpInstallerFlag() {
		return ipInstallerFlag;
	}

	public void setIpInstallerFlag(Integer v) {
		ipInstallerFlag = v;
	}

	public boolean isDhcpFlag() {
		return dhcpFlag;
	}

	public void setDhcpFlag(Boolean v) {
		dhcpFlag = v;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String v) {
		ipAddr = v;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String v) {
		netmask = v;
	}

	public String getGw() {
		return gw;
	}

	public void setGw(String v) {
		gw = v;
	}

	public boolean isDnsFlag() {
		return dnsFlag;
	}

	public void setDnsFlag(Boolean v) {
		dnsFlag = v;
	}

	public String getDns1() {
		return dns1;
	}

	public void setDns1(String v) {
		dns1 = v;
	}

	public String getDns2() {
		return dns2;
	}

	public void setDns2(String v) {
		dns2 = v;
	}

	public String getManagerIP() {
		return managerIP;
	}

	public void setManagerIP(String v) {
		managerIP = v;
	}

	public int getManagerPort() {
		return managerPort;
	}

	public void setManagerPort(Integer v) {
		managerPort = v;
	}

	public int getModeFlag() {
		return modeFlag;
	}

	public void setModeFlag(Integer v) {
		modeFlag = v;
	}

	public boolean isPasswdEnFlag() {
		return passwdEnFlag;
	}

	public void setPasswdEnFlag(Boolean v) {
		passwdEnFlag = v;
	}

	@JsonIgnore
	public String getPassword() {
		return password;
	}

	public void setPassword(String v) {
		password = v;
	}

	public boolean isVideoEnFlag() {
		return videoEnFlag;
	}

	public void setVideoEnFlag(Boolean v) {
		videoEnFlag = v;
	}

	public boolean isAudioEnFlag() {
		return audioEnFlag;
	}

	public void setAudioEnFlag(Boolean v) {
		audioEnFlag = v;
	}

	public boolean isUSBEnFlag() {
		return usbEnFlag;
	}

	public void setUSBEnFlag(Boolean v) {
		usbEnFlag = v;
	}

	public boolean isRSEnFlag() {
		return rsEnFlag;
	}

	public void setRSEnFlag(Boolean v) {
		rsEnFlag = v;
	}

	public boolean isLogToAtenSrvEn() {
		return logToAtenSrvEn;
	}

	public void setLogToAtenSrvEn(Boolean v) {
		logToAtenSrvEn = v;
	}

	public String getAtenLogSrvMac() {
		return atenLogSrvMac;
	}

	public void setAtenLogSrvMac(String v) {
		atenLogSrvMac = v;
	}

	public int getAtenLogSrvPort() {
		return atenLogSrvPort;
	}

	public void setAtenLogSrvPort(Integer v) {
		atenLogSrvPort = v;
	}

	public boolean isLogToLogSrvEn() {
		return logToLogSrvEn;
	}

	public void setLogToLogSrvEn(Boolean v) {
		logToLogSrvEn = v;
	}

	public String getLogSrvIP() {
		return logSrvIP;
	}

	public void setLogSrvIP(String v) {
		logSrvIP = v;
	}

	public int getLogSrvPort() {
		return logSrvPort;
	}

	public void setLogSrvPort(Integer v) {
		logSrvPort = v;
	}

	public int getAlarmEffect() {
		return alarmEffect;
	}

	public void setAlarmEffect(Integer v) {
		alarmEffect = v;
	}

	public int getAlarmDataExist() {
		return alarmDataExist;
	}

	public void setAlarmDataExist(Integer v) {
		alarmDataExist = v;
	}

	public String getAlarmFileName() {
		return alarmFileName;
	}

	public void setAlarmFileName(String v) {
		alarmFileName = v;
	}

	public int getSt200() {
		return st200;
	}

	public void setSt200(Integer v) {
		st200 = v;
	}

	@JsonIgnore
	public byte[] getTxAlarm() {
		return txAlarm;
	}

	public void setTxAlarm(byte[] alarm) {
		txAlarm = alarm;
	}

	@JsonIgnore
	public short[] getNetLinks() {
		return netLinks;
	}

	public void setNetLinks(short[] values) {
		netLinks = values;
	}

	@JsonIgnore
	public short[] getBackNetLinks() {
		return backNetLinks;
	}

	public void setBackNetLinks(short[] values) {
		backNetLinks = values;
	}

	@JsonIgnore
	public int[] getDIStatus() {
		return diStatus;
	}

	@JsonIgnore
	public int[] getBackDIStatus() {
		return backDiStatus;
	}

	/**
	 * Stores DI words reported by controller 2 (the device) or 3 (its back controller); null keeps
	 * what is stored.
	 */
	public void updateDIStatus(int[] values, int controllerId) {
		if (values == null)
			return;
		if (controllerId == 3)
			backDiStatus = values;
		else
			diStatus = values;
	}

	@JsonIgnore
	public short[] getPowerSupply() {
		return powerSupply;
	}

	@JsonIgnore
	public short[] getSensorStates() {
		return sensorStates;
	}

	/**
	 * Link status words: controller 2 reports the power supplies, 3 the sensors.
	 */
	public void applyLinkStatus(short[] values, int controllerId) {
		if (controllerId == 3)
			sensorStates = values;
		else
			powerSupply = values;
	}
}
