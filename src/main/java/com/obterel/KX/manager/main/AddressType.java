/*
 * Classification result for host strings; DOMAIN carries 0 and INVALID carries -1.
 */
package com.obterel.KX.manager.main;

public enum AddressType {

	IPV4(4), IPV6(6), DOMAIN(0), INVALID(-1);

	private final int version;

	AddressType(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}
	
}
