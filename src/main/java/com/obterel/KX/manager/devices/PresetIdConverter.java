/*
 * Preset ids travel as text but the permission tables keep presetId as INT: toDbValue gives the
 * number a preset id text stands for, as Device.toIntId reads it.
 */
package com.obterel.KX.manager.devices;

public final class PresetIdConverter {
	private PresetIdConverter() {
	}

	public static int toDbValue(String presetId) {
		return Device.toIntId(presetId);
	}
}
