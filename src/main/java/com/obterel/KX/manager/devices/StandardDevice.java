package com.obterel.KX.manager.devices;

/**
 * JSON view of a single device as the device resources return it; includes DefaultDevice.
 */
public class StandardDevice extends DefaultDevice {
}
