/*
 * Levels that one user or group holds, keyed by object id. Base of the per-kind parts of
 * PermissionData, with the merge rules PermissionManager uses to derive effective permissions.
 */
package com.obterel.KX.manager.security;

import java.util.HashMap;
import java.util.Map;

abstract class PermPairs {
	private Map<String, RowColumn> permPairs = new HashMap<String, RowColumn>();

	PermPairs() {
	}

	PermPairs(PermPairs other) {
		if (other != null)
			permPairs.putAll(other.permPairs);
	}

	public Map<String, RowColumn> getPermPairs() {
		return permPairs;
	}

	public void setPermPairs(Map<String, RowColumn> pairs) {
		permPairs = pairs == null ? new HashMap<String, RowColumn>() : pairs;
	}

	RowColumn get(String id) {
		return permPairs.get(id);
	}

	void put(String id, RowColumn cell) {
		RowColumn.put(permPairs, id, cell);
	}

	/** Unites the parts of several groups; where groups differ, the levels are or-ed. Null slots are skipped. */
	void mergeAll(PermPairs[] parts) {
		for (PermPairs p : parts)
			if (p != null)
				mergeFrom(p);
	}

	void mergeFrom(PermPairs p) {
		RowColumn.mergeInto(permPairs, p.permPairs);
	}

	/** Entries of the given part replace those held here. */
	void overlayWith(PermPairs p) {
		if (p != null)
			permPairs.putAll(p.permPairs);
	}

	/** Replaces the content with the union of a and b, levels or-ed where both hold a key. */
	void combineOf(PermPairs a, PermPairs b) {
		permPairs.clear();
		if (a != null)
			mergeFrom(a);
		if (b != null)
			mergeFrom(b);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((PermPairs) o).permPairs.equals(permPairs);
	}

	@Override
	public int hashCode() {
		return permPairs.hashCode();
	}
}
