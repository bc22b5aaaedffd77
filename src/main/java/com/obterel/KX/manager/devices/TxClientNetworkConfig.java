/*
 * Package-private bean of IPv4 and IPv6 settings. Each family has DHCP and DNS radios, an address,
 * subnet, gateway and two DNS servers, all 0 or empty by default except the subnets.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class TxClientNetworkConfig extends BaseBean {
	public int radio_dhcp4 = 0;
	public String ip4 = "";
	public String subnet4 = "255.255.255.0";
	public String gateway4 = "";
	public int radio_dns4 = 0;
	public String prefdns4 = "";
	public String altdns4 = "";

	public int radio_dhcp6 = 0;
	public String ip6 = "";
	public String subnet6 = "64";
	public String gateway6 = "";
	public int radio_dns6 = 0;
	public String prefdns6 = "";
	public String altdns6 = "";
}
