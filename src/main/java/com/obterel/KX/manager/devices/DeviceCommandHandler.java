/*
 * Runs a user's connect request for one target on a device group instead of a single receiver.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

public interface DeviceCommandHandler {
	ResultCode execute(DeviceProperties userData, DeviceTarget target);
}
