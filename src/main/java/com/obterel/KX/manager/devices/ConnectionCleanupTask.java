/*
 * Runnable stop hook that closes every connection the given registry holds.
 */
package com.obterel.KX.manager.devices;

class ConnectionCleanupTask implements Runnable {
	
	final ConnectionRegistry registry;

	ConnectionCleanupTask(ConnectionRegistry aRegistry) {
		this.registry = aRegistry;
	}

	@Override
	public void run() {
		registry.closeAll();
	}
}
