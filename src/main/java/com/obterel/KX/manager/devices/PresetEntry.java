/*
 * Plain holder tying a preset device to its settings filter and schedules.
 */
package com.obterel.KX.manager.devices;

import app.scheduler.Schedule;
import com.obterel.KX.manager.security.SettingsFilter;

public class PresetEntry
{
	public Device preset;
	public SettingsFilter perm;
	public Schedule[] schedule;
}
