/*
 * DeviceAccess of one user or group per receiver id.
 */
package com.obterel.KX.manager.security;

public class RxPermData extends PermPairs {
	public RxPermData() {
	}

	public RxPermData(RxPermData other) {
		super(other);
	}

	public DeviceAccess getAccess(String id) {
		return (DeviceAccess) get(id);
	}

	public void merge(RxPermData[] parts) {
		mergeAll(parts);
	}

	public void overlay(RxPermData part) {
		overlayWith(part);
	}

	public void combine(RxPermData a, RxPermData b) {
		combineOf(a, b);
	}
}
