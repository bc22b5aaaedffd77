/*
 * Wraps one access byte whose low four bits hold the mode and whose bits 0x10 and 0x20 are extra
 * flags, with -1 reserved for unset. Names map only to the four single-mode values, in lower case.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;
import java.util.Map;

public class AccessMode {
	public static final byte UNSET = -1;
	public static final byte VIEW_ONLY = 0x01;
	public static final byte SHARE = 0x02;
	public static final byte OCCUPY = 0x04;
	public static final byte EXCLUSIVE = 0x08;
	public static final byte MODE_MASK = 0x0F;
	public static final byte FLAG_16 = 0x10;
	public static final byte FLAG_32 = 0x20;

	private static final Map<String, Byte> modesByName;
	static {
		modesByName = new HashMap<String, Byte>();
		modesByName.put("viewonly", VIEW_ONLY);
		modesByName.put("share", SHARE);
		modesByName.put("occupy", OCCUPY);
		modesByName.put("exclusive", EXCLUSIVE);
	}

	private Byte value;
	/**
	 * Zero means no mode bits are set, which is distinct from UNSET.
	 */
	public AccessMode() {
		value = 0;
	}
	public AccessMode(byte c) {
		value = c;
	}
	public AccessMode(String accessMode) {
		value = parseMode(accessMode);
	}
	public AccessMode(AccessMode am) {
		value = am.value;
	}
	@Override
	public String toString() {
		return nameOf(value.byteValue());
	}
	private byte getRawValue() {
		return value.byteValue();
	}
	public boolean isUnset() {
		return (value.byteValue() == UNSET);
	}
	public boolean includesMode(byte someMode) {
		return ((getModeBits() & someMode) != 0);
	}
	/**
	 * UNSET reads as 0 here, whereas masking -1 directly would give 0x0F.
	 */
	public byte getModeBits() {
		return (byte)(isUnset() ? 0x00 : (value.byteValue() & MODE_MASK));
	}
	public boolean hasFlag16() {
		return ((value.byteValue() & FLAG_16) != 0);
	}
	public boolean hasFlag32() {
		return ((value.byteValue() & FLAG_32) != 0);
	}
	/**
	 * Returns a copy switched to SHARE, with flags kept, only when the mode is exactly OCCUPY or
	 * EXCLUSIVE; any other mode returns this same instance.
	 */
	public AccessMode toShareIfExclusive() {
		byte b = getModeBits();
		if (b == OCCUPY || b == EXCLUSIVE) {
			AccessMode share = new AccessMode(this);
			share.setModeBits(SHARE);
			return share;
		}
		return this;
	}
	/**
	 * Keeps the high bits: a value of 0x24 set to SHARE becomes 0x22.
	 */
	public void setModeBits(byte newMode) {
		value = (byte)((value.byteValue() & (byte)(~MODE_MASK)) | (newMode & MODE_MASK));
	}
	/**
	 * The lookup ignores case, and a null name gives UNSET.
	 */
	public static byte parseMode(String modeName) {
		if (modeName == null) return UNSET;
		Byte mode = modesByName.get(modeName.toLowerCase());
		return (mode == null ? UNSET : mode.byteValue());
	}

	/**
	 * Matches the whole byte, so a value with flag bits or several modes gives null; toString
	 * passes the full value.
	 */
	public static String nameOf(byte modeBit) {
		for (Map.Entry<String, Byte> m : modesByName.entrySet()) {
			if (m.getValue().byteValue() == modeBit) return m.getKey();
		}
		return null;
	}
	public static String initialOf(byte modeBit) {
		String n = nameOf(modeBit);
		return (n != null && n.length() != 0 ? n.substring(0, 1).toUpperCase() : null);
	}
	/**
	 * Emits the mode bits and sets 0x80 when FLAG_32 is present; FLAG_16 is not carried, and a
	 * null mode encodes as 0.
	 */
	public static byte encode(AccessMode mode) {
		byte result = 0x00;
		if (mode != null) {
			result = mode.getModeBits();
			if (mode.hasFlag32()) result |= 0x80;
		}
		return result;
	}
}
