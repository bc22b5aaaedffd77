/*
 * Package-private bean of work-mode checkboxes and a browser radio, all false or 0 by default.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class TxClientWorkModeConfig extends BaseBean {
	public boolean chk_icmp = false;
	public int radio_browser = 0;
	public boolean chk_auth = false;
	public boolean chk_device_list = false;

	public void setChk_browser(int i) {
	}
}
