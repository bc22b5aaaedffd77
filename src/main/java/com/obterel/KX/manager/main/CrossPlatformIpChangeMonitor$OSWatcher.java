/*
 * Start and stop contract that each OS-specific watcher implements for the monitor.
 */
package com.obterel.KX.manager.main;

// =========================
// Interfaces & small types
// =========================
interface CrossPlatformIpChangeMonitor$OSWatcher {
	void start();

	void stop();
}
