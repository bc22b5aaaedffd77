/*
 * Package-private bean of the client's basic service settings: the IP installer radio and the
 * program, HTTP and HTTPS ports (read and written through TransmitterDevice's CP_ accessors).
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class ServicePorts extends BaseBean {
	public int radio_ipinst = 0;
	public int program = 0;
	public int http = 80;
	public int https = 443;
}
