/*
 * A location ("account") row: a numeric id kept as a string, a name and a description. Devices,
 * targets and presets refer to it by locationId; the static helpers convert between that string
 * and the nullable integer column the database stores.
 */
package com.obterel.KX.manager.devices;

public class IntStringDevice extends BaseEntity {

	public IntStringDevice(String id, String name, String desc) {
		super(id, name, desc);
	}

	/**
	 * Null stays null; any other value is written in decimal.
	 */
	public static String toNullableString(Integer value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * Null, empty or non-numeric ids give the column's default 0 (TableDef binds no SQL NULL).
	 */
	public static Integer fromNullableString(String value) {
		if (value == null || value.trim().isEmpty())
			return 0;
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
