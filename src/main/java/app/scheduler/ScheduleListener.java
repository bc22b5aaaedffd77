/*
 * Told by a ScheduledTask after it has run and worked out its next run.
 */
package app.scheduler;

public interface ScheduleListener {
	void onTaskChanged(ScheduledTask task);
}
