/*
 * One address bound to a network interface as NetworkInterfaceLister describes it; toString gives
 * one property per line.
 */
package com.obterel.KX.manager.devices;

public class AddressInfo {
	public String family;
	public String hostAddress;
	public String hostName;
	public String canonicalHostName;
	public boolean anyLocal;
	public boolean linkLocal;
	public boolean siteLocal;
	public boolean loopback;
	public boolean multicast;
	public boolean reachable;

	@Override
	public String toString() {
		String nl = System.getProperty("line.separator");
		return "Address " + hostAddress + " (" + family + ")" + nl + "Host name: " + hostName + nl
				+ "Canonical host name: " + canonicalHostName + nl + "Any local: " + anyLocal + ", Link local: "
				+ linkLocal + ", Site local: " + siteLocal + ", Loopback: " + loopback + ", Multicast: " + multicast
				+ ", Reachable: " + reachable;
	}
}
