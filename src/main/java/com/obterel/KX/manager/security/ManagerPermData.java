/*
 * Levels of one user or group on manager functions, keyed by function name.
 */
package com.obterel.KX.manager.security;

public class ManagerPermData extends PermPairs {
	public ManagerPermData() {
	}

	public ManagerPermData(ManagerPermData other) {
		super(other);
	}
}
