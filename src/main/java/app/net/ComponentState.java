/*
 * Lifecycle states of a ManagedService; StopTask sets STOPPED and StopStateListener restarts on
 * it.
 */
package app.net;

public enum ComponentState {
	STARTING, STARTED, STOPPING, STOPPED
}
