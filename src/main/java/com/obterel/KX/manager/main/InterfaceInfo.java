/*
 * One network interface as NetworkInterfaceLister describes it: its flags, MTU, hardware address,
 * bound addresses and sub-interfaces. toString renders the tree, one property per indented line.
 */
package com.obterel.KX.manager.main;

import com.obterel.KX.manager.devices.AddressInfo;

import java.util.List;

public class InterfaceInfo {
	public String displayName;
	public String name;
	public int mtu;
	public boolean up;
	public boolean loopback;
	public boolean pointToPoint;
	public boolean virtual;
	public boolean supportsMulticast;
	public byte[] hardwareAddress;
	public List<AddressInfo> addresses;
	public List<InterfaceInfo> subInterfaces;

	@Override
	public String toString() {
		String in = NetworkInterfaceLister.indent;
		StringBuilder sb = new StringBuilder();
		sb.append("Interface ").append(name).append(" (").append(displayName).append(')');
		sb.append(in).append("MTU: ").append(mtu);
		sb.append(in).append("Up: ").append(up).append(", Loopback: ").append(loopback)
				.append(", Point-to-point: ").append(pointToPoint).append(", Virtual: ").append(virtual)
				.append(", Multicast: ").append(supportsMulticast);
		if (hardwareAddress != null) {
			sb.append(in).append("Hardware address:");
			for (int i = 0; i < hardwareAddress.length; i++) {
				sb.append(i == 0 ? " " : ":").append(String.format("%02X", hardwareAddress[i]));
			}
		}
		if (addresses != null) {
			for (AddressInfo address : addresses) {
				sb.append(in).append(String.valueOf(address).replace(NetworkInterfaceLister.newline, in));
			}
		}
		if (subInterfaces != null) {
			for (InterfaceInfo sub : subInterfaces) {
				sb.append(in).append(sub.toString().replace(NetworkInterfaceLister.newline, in));
			}
		}
		return sb.toString();
	}
}
