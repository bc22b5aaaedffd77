/*
 * One step of a batch device operation: DeviceManager and the callbacks in this package run a
 * visitor over each selected device and read back its result code.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.ResultCode;

public interface DeviceVisitor {
	ResultCode visit(DeviceBase2 device);
}
