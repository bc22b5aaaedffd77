/*
 * Package-private login settings bean; by default allowed is 5, timeout is 3, chk_lockpc is set
 * and chk_lockac is clear.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class TxClientLoginConfig extends BaseBean {
	public int radio_enable = 0;
	public int allowed = 5;
	public int timeout = 3;
	public boolean chk_lockpc = true;
	public boolean chk_lockac = false;
}
