/*
 * Package-private bean of radio_enable, mac and port settings, defaulting to zero or empty.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class TxClientCcvsrConfig extends BaseBean {
	public int radio_enable = 0;
	public String mac = "";
	public int port = 0;
}
