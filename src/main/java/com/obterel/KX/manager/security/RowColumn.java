/*
 * One cell of a permission row: the level byte that a user or user group holds on one target,
 * receiver, preset or VMCN entry. Perm, DeviceAccess and ActionLevel are its kinds. In JSON a cell
 * is its unsigned level number.
 */
package com.obterel.KX.manager.security;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

@JsonDeserialize(as = Perm.class)
public abstract class RowColumn implements PermissionValue {
	protected byte value;

	protected RowColumn(byte value) {
		this.value = value;
	}

	/** The same kind of cell holding another level. */
	protected abstract RowColumn withValue(byte value);

	/** The level as the unsigned number written to the permission column. */
	@JsonValue
	public int getPermission() {
		return value & 0xFF;
	}

	@Override
	public byte getValue() {
		return value;
	}

	public boolean isEmpty() {
		return value == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((RowColumn) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(getPermission());
	}

	/** Puts the cell under the key, or removes the key when the cell is null. */
	static void put(Map<String, RowColumn> map, String key, RowColumn cell) {
		if (cell == null)
			map.remove(key);
		else
			map.put(key, cell);
	}

	/** Adds every cell of src to dst; where both hold a key, the levels are or-ed together. */
	static void mergeInto(Map<String, RowColumn> dst, Map<String, RowColumn> src) {
		if (src == null)
			return;
		for (Map.Entry<String, RowColumn> e : src.entrySet()) {
			RowColumn old = dst.get(e.getKey());
			RowColumn cell = e.getValue();
			if (old != null && cell != null)
				cell = old.withValue((byte) (old.value | cell.value));
			if (cell != null)
				dst.put(e.getKey(), cell);
		}
	}
}
