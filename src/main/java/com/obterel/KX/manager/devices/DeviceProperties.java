/*
 * Holds optional device attributes in an integer-keyed map, with the access mode kept separately.
 * Each setter removes its key on null, and each getter returns null when its key is absent, except
 * group and subgroup, which read as 0. Group and subgroup are linked: a subgroup is stored only
 * under a nonzero group, so setGroupId must come before setSubGroupId.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;

public class DeviceProperties {
	public static final int KEY_1 = 0x01;
	public static final int KEY_2 = 0x02;
	public static final int KEY_3 = 0x03;
	public static final int KEY_4 = 0x04;
	public static final int KEY_5 = 0x05;
	public static final int KEY_6 = 0x06;
	public static final int KEY_7 = 0x07;
	public static final int KEY_8 = 0x08;

	private AccessMode accessMode;
	private final HashMap<Integer, Object> properties = new HashMap<Integer, Object>();

	public DeviceProperties() {
		this.accessMode = null;
	}

	/**
	 * Only the mode bits of am are kept: FLAG_32 plus SHARE arrives here as plain SHARE, and UNSET
	 * becomes 0.
	 */
	public DeviceProperties(AccessMode am, byte mode, String name, int locationId) {
		this.accessMode = new AccessMode(am.getModeBits());
		setModeValue(Byte.valueOf(mode));
		setName(name);
		setLocationId(Integer.valueOf(locationId));
	}

	/**
	 * The copy gets its own map but shares the stored value objects; its access mode is rebuilt
	 * from mode bits alone, as in the constructor.
	 */
	public DeviceProperties copy() {
		DeviceProperties copy = new DeviceProperties();
		copy.accessMode = accessMode == null ? null : new AccessMode(accessMode.getModeBits());

		for (Integer i : properties.keySet()) {
			copy.properties.put(i, properties.get(i));
		}

		return copy;
	}

	@JsonIgnore
	public AccessMode getAccessMode() {
		return this.accessMode;
	}
	public void setAccessModeValue(Byte value) {
		if (value == null) {
			this.accessMode = null;
			return;
		}
		// Unlike the constructor and copy, this keeps the whole byte, flag bits included.
		this.accessMode = new AccessMode(value.byteValue());
	}
	public void setAccessMode(AccessMode mode) {
		this.accessMode = mode;
	}

	@JsonIgnore
	public Byte getModeValue() {
		return (properties.containsKey(KEY_2) ? (Byte)properties.get(KEY_2) : null);
	}
	public void setModeValue(Byte mode) {
		if (mode == null) {
			properties.remove(KEY_2);
		} else {
			properties.put(KEY_2, mode);
		}
	}

	@JsonIgnore
	public String getName() {
		return (properties.containsKey(KEY_3) ? (String)properties.get(KEY_3) : null);
	}
	public void setName(String name) {
		if (name == null) {
			properties.remove(KEY_3);
		} else {
			properties.put(KEY_3, name);
		}
	}

	@JsonIgnore
	public String getDescription() {
		return (properties.containsKey(KEY_6) ? (String)properties.get(KEY_6) : null);
	}
	public void setDescription(String desc) {
		if (desc == null) {
			properties.remove(KEY_6);
		} else {
			properties.put(KEY_6, desc);
		}
	}

	@JsonIgnore
	public Integer getLocationId() {
		return (properties.containsKey(KEY_4) ? (Integer)properties.get(KEY_4) : null);
	}
	public void setLocationId(Integer locId) {
		if (locId == null) {
			properties.remove(KEY_4);
		} else {
			properties.put(KEY_4, locId);
		}
	}

	@JsonIgnore
	public Byte getFlags() {
		return (properties.containsKey(KEY_5) ? (Byte)properties.get(KEY_5) : null);
	}
	public void setFlags(Byte flags) {
		if (flags == null) {
			properties.remove(KEY_5);
		} else {
			properties.put(KEY_5, flags);
		}
	}
	@JsonIgnore
	public Integer getGroupId() {
		return (properties.containsKey(KEY_7) ? (Integer)properties.get(KEY_7) : 0);
	}
	/**
	 * A null group also drops the subgroup, and group 0 forces the subgroup to 0.
	 */
	public void setGroupId(Integer groupId) {
		if (groupId == null) {
			properties.remove(KEY_7);
			properties.remove(KEY_8);
		} else {
			properties.put(KEY_7, groupId);
			if (groupId.intValue() == 0) properties.put(KEY_8, 0);
		}
	}
	/**
	 * Reads 0 when no group is set or the group is 0, whatever the subgroup key holds.
	 */
	@JsonIgnore
	public Integer getSubGroupId() {
		if (!properties.containsKey(KEY_7)) return 0;
		if (getGroupId().intValue() == 0) return 0;
		return (properties.containsKey(KEY_8) ? (Integer)properties.get(KEY_8) : 0);
	}
	/**
	 * A null subgroup resets the group to 0. Otherwise the value is kept only under a nonzero
	 * group: with group 5, passing 3 stores 3; with no group or with group 0, 0 is stored.
	 */
	public void setSubGroupId(Integer subGroupId) {
		if (subGroupId == null) {
			properties.put(KEY_7, 0);
			properties.remove(KEY_8);
		} else {
			if (!properties.containsKey(KEY_7)) properties.put(KEY_8, 0);
			else if (getGroupId().intValue() == 0) properties.put(KEY_8, 0);
			else properties.put(KEY_8, subGroupId);
		}
	}
	/**
	 * Delegates to copy, so a clone shares the same value objects and loses the access-mode flags.
	 */
	@Override
	public Object clone() {
		return copy();
	}
}
