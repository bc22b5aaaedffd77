/*
 * A holder of pooled database sessions that can report its load.
 */
package app.db;

public interface InstanceHolder {
	/** The largest number of sessions that were borrowed at the same time. */
	int getMaxQueueSize();
}
