/*
 * Perm of one user or group per VMCN entry id.
 */
package com.obterel.KX.manager.security;

public class VmcnPermData extends PermPairs {
	public VmcnPermData() {
	}

	public VmcnPermData(VmcnPermData other) {
		super(other);
	}

	public Perm getPermission(String id) {
		return (Perm) get(id);
	}

	public void merge(VmcnPermData[] parts) {
		mergeAll(parts);
	}

	public void overlay(VmcnPermData part) {
		overlayWith(part);
	}

	public void combine(VmcnPermData a, VmcnPermData b) {
		combineOf(a, b);
	}
}
