/*
 * The daily 23:50 task of the ScheduleManager: works out every task's next run again and drops the
 * finished ones, so the next day's runs are known.
 */
package app.scheduler;

class ResetCallback implements Runnable {
	private final ScheduleManager manager;

	ResetCallback(ScheduleManager manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		synchronized (manager) {
			manager.refreshSchedules();
		}
	}
}
