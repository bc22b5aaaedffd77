/*
 * Lifecycle states; ServiceStopListener restarts a MulticastUdpReceiver when it reports STOPPED.
 */
package app.net;

public enum ServiceState {
	STARTING, STARTED, STOPPING, STOPPED
}
