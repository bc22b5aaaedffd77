/*
 * Base of the commands that carry a connect request to the members of a device group.
 */
package com.obterel.KX.manager.devices;

public abstract class AbstractDeviceCommand implements DeviceCommandHandler {
}
