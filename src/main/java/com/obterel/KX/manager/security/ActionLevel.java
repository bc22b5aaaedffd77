/*
 * Level at which a user or group may run a preset (a video wall or multi-view layout). 0 denies
 * it; the bits otherwise match the target permission bits, so a level can be masked with a Perm.
 */
package com.obterel.KX.manager.security;

public class ActionLevel extends RowColumn {
	public static final ActionLevel FULL = new ActionLevel((byte) 0x1F);
	/** The level of a user who has no entry for the preset. */
	public static final ActionLevel DEFAULT = new ActionLevel((byte) 0);

	public ActionLevel(byte value) {
		super(value);
	}

	@Override
	protected RowColumn withValue(byte value) {
		return new ActionLevel(value);
	}

	public int getLevel() {
		return value & 0xFF;
	}

	public boolean isDenied() {
		return value == 0;
	}
}
