/*
 * Watches the system clock every 30 seconds. When the clock jumps by more than a minute (a time
 * or time-zone change), the schedule tasks are armed again from the new time.
 */
package app.scheduler;

class ResetTimer extends Thread {
	private static final long PERIOD_MS = 30000;
	private static final long TOLERANCE_MS = 60000;
	private final ScheduleManager manager;

	ResetTimer(ScheduleManager manager) {
		super("Schedule_ResetTimer");
		setDaemon(true);
		this.manager = manager;
	}

	@Override
	public void run() {
		long expected = System.currentTimeMillis() + PERIOD_MS;
		while (true) {
			try {
				Thread.sleep(PERIOD_MS);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			if (Math.abs(now - expected) > TOLERANCE_MS) {
				synchronized (manager) {
					manager.refreshSchedules();
				}
			}
			expected = now + PERIOD_MS;
		}
	}
}
