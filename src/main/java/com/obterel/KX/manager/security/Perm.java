/*
 * Access level of a user or group on a target (or a target group or VMCN entry). Each bit allows
 * one kind of use; 0 means no access and 0x1F is full access.
 */
package com.obterel.KX.manager.security;

import org.codehaus.jackson.annotate.JsonCreator;

public class Perm extends RowColumn {
	public Perm(byte value) {
		super(value);
	}

	@JsonCreator
	public Perm(int value) {
		super((byte) value);
	}

	@Override
	protected RowColumn withValue(byte value) {
		return new Perm(value);
	}

	/** Limits the level to what the object's own permission byte allows. */
	public void setPerm(byte value) {
		this.value &= value;
	}

	/** The level byte as sent to devices. */
	public byte getCode() {
		return value;
	}

	public boolean isAccessible() {
		return value != 0;
	}
}
