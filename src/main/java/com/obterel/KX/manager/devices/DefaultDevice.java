package com.obterel.KX.manager.devices;

import database.DeviceView;

/**
 * JSON view of a device in lists: the entity fields plus the device fields tagged with it.
 */
public class DefaultDevice extends DeviceView {
}
