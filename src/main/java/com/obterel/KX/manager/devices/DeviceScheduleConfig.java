/*
 * Holder of a preset device, a settings filter and schedules; the package-private constructor
 * leaves all three null.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.security.SettingsFilter;
import app.scheduler.Schedule;

/** configs related to schedule */
public class DeviceScheduleConfig{
	public com.obterel.KX.manager.devices.Device preset;
    public SettingsFilter perm;
    public Schedule[] schedule; // schedule objects

    DeviceScheduleConfig(){}
}
