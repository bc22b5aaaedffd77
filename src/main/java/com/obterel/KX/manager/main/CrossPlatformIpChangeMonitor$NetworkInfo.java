/*
 * Holds one address's details as filled by refreshIPv4List: family flag, interface up state,
 * prefix length, the address and its broadcast in text and InetAddress form, and the interface
 * MAC. It is a plain mutable bean with no validation, so broadcast fields stay null unless they
 * were set.
 */
package com.obterel.KX.manager.main;

import java.net.InetAddress;

public class CrossPlatformIpChangeMonitor$NetworkInfo {
	public CrossPlatformIpChangeMonitor$NetworkInfo() {

	}

	private boolean v4;
	private boolean up;
	/**
	 * Network prefix length, e.g. 24 for an IPv4 mask of 255.255.255.0.
	 */
	private int prefix;
	private String ip;
	private String ipCast;
	private InetAddress addrCast;
	private InetAddress addrIP;
	/**
	 * Uppercase hex without separators, as produced by bytesToHexString and uppercased in
	 * refreshIPv4List.
	 */
	private String mac;

	public boolean isV4() {
		return v4;
	}

	public void setV4(boolean pv4) {
		this.v4 = pv4;
	}

	public boolean isUp() {
		return up;
	}

	public void setUp(boolean pup) {
		this.up = pup;
	}

	public int getPrefix() {
		return prefix;
	}

	public void setPrefix(int pprefix) {
		this.prefix = pprefix;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String pip) {
		this.ip = pip;
	}

	public String getIpCast() {
		return ipCast;
	}

	public void setIpCast(String pipCast) {
		this.ipCast = pipCast;
	}

	public InetAddress getAddrCast() {
		return addrCast;
	}

	public void setAddrCast(InetAddress paddrCast) {
		this.addrCast = paddrCast;
	}

	public InetAddress getAddrIP() {
		return addrIP;
	}

	public void setAddrIP(InetAddress paddrIP) {
		this.addrIP = paddrIP;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String pmac) {
		this.mac = pmac;
	}
}
