/*
 * Per-switch bookkeeping a video wall keeps while WallController and WallSwitchTask switch its
 * screens: the session being connected, a flag or result per switch type and target, and the
 * state of the recorded results.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

public interface DeviceSettingsStore {
	void remove(String connecting);

	void setProperty(String switchType, String targetId, boolean flag);

	void setPropertyWithResult(String switchType, String targetId, ResultCode code);

	boolean hasProperty(String switchType, String targetId);

	int count();
}
