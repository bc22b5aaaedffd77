/*
 * Package-private bean of the client's CC2000 section: one enable radio, off by default.
 */
package com.obterel.KX.manager.devices;

import common.BaseBean;

final class RadioSettings extends BaseBean {
	public int radio_enable = 0;
}
