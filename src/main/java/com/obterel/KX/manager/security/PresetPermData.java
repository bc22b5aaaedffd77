/*
 * ActionLevel of one user or group per preset id.
 */
package com.obterel.KX.manager.security;

public class PresetPermData extends PermPairs {
	public PresetPermData() {
	}

	public PresetPermData(PresetPermData other) {
		super(other);
	}

	public ActionLevel getLevel(String id) {
		return (ActionLevel) get(id);
	}

	public void merge(PresetPermData[] parts) {
		mergeAll(parts);
	}

	public void overlay(PresetPermData part) {
		overlayWith(part);
	}

	public void combine(PresetPermData a, PresetPermData b) {
		combineOf(a, b);
	}
}
