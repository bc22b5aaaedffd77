/*
 * A task run on a shared pool of daemon threads. Three kinds exist: a one-shot task for an owner
 * object that runs once after a delay (subclasses override run); a daily task that runs every day
 * at an HH:mm time; and a schedule action that runs at the connect (action 0) or disconnect
 * (action 1) time of a Schedule on the days its routine selects (0 once on StartDate, 1 daily, 2
 * weekly on day of week Day, 3 every Every days from StartDate) up to EndDate. A schedule action
 * is armed by updateNextRun; the other kinds by start. After each run the next run is worked out
 * and the schedule is told through ScheduleListener.
 */
package app.scheduler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ScheduledTask implements Runnable {
	private static final Logger log = Log.getLogger(ScheduledTask.class);

	/** Format of the action times; parse through it only while holding its lock. */
	public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static final int ROUTINE_ONCE = 0;
	private static final int ROUTINE_DAILY = 1;
	private static final int ROUTINE_WEEKLY = 2;
	/** How far ahead a next run is searched for. */
	private static final int MAX_DAYS_AHEAD = 800;

	private static ScheduledExecutorService executor;
	/** One-shot tasks started and not yet run, for isScheduled. */
	private static final List<ScheduledTask> pending = new ArrayList<ScheduledTask>();

	private final Object owner;
	private final long delayMillis;
	private final String time;
	private final Runnable action;
	private Schedule schedule;
	private final int actionIndex;

	private long nextTime = 0;
	private boolean running = false;
	private boolean cancelled = false;
	private boolean done = false;
	private ScheduledFuture<?> future;

	/** A one-shot task for owner, run delayMillis after start. */
	protected ScheduledTask(Object owner, long delayMillis) {
		this(owner, delayMillis, null, null, null, -1);
	}

	private ScheduledTask(Object owner, long delayMillis, String time, Runnable action, Schedule schedule, int actionIndex) {
		this.owner = owner;
		this.delayMillis = delayMillis;
		this.time = time;
		this.action = action;
		this.schedule = schedule;
		this.actionIndex = actionIndex;
	}

	/** A task that runs action every day at time (HH:mm) once started. */
	public static ScheduledTask create(String time, Runnable action) {
		return new ScheduledTask(null, -1, time, action, null, -1);
	}

	public static ScheduledTask atTime(String time, Runnable action) {
		return create(time, action);
	}

	/**
	 * The connect (actionIndex 0, at ShutdownTime) or disconnect (1, at RestartTime) action of a
	 * schedule. A time that does not parse gives a cancelled task.
	 */
	public static ScheduledTask create(Schedule schedule, int actionIndex, Runnable action) {
		String t = actionIndex == 0 ? schedule.ShutdownTime : schedule.RestartTime;
		ScheduledTask task = new ScheduledTask(schedule, -1, t, action, schedule, actionIndex);
		task.cancelled = !Schedule.isValidTime(t);
		if (!task.cancelled) {
			task.nextTime = task.computeNext(Calendar.getInstance());
		}
		return task;
	}

	/** True while a one-shot task of the given class for owner is waiting to run. */
	public static boolean isScheduled(Object owner, Class<?> type) {
		synchronized (pending) {
			for (ScheduledTask t : pending) {
				if (t.owner == owner && type.isInstance(t)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Cancels everything still waiting; later starts create a new pool. */
	public static synchronized void shutdown() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		synchronized (pending) {
			pending.clear();
		}
	}

	/**
	 * date (yyyy-MM-dd, or with slashes) at time (HH:mm). A date that does not parse lies at the
	 * end of time, so it is never reached.
	 */
	public static Calendar toCalendar(String date, String time) {
		Calendar c = Calendar.getInstance();
		try {
			Date d;
			synchronized (DATE_TIME_FORMAT) {
				d = DATE_TIME_FORMAT.parse(date.trim().replace('/', '-') + " " + time.trim());
			}
			c.setTime(d);
		} catch (ParseException | NullPointerException e) {
			c.setTimeInMillis(Long.MAX_VALUE);
		}
		return c;
	}

	private static synchronized ScheduledExecutorService executor() {
		if (executor == null) {
			executor = Executors.newScheduledThreadPool(2, r -> {
				Thread t = new Thread(r, "ScheduledTask");
				t.setDaemon(true);
				return t;
			});
		}
		return executor;
	}

	@Override
	public void run() {
		if (action != null) {
			action.run();
		}
	}

	public synchronized void start() {
		if (running) {
			return;
		}
		running = true;
		cancelled = false;
		if (time == null) {
			synchronized (pending) {
				pending.add(this);
			}
			future = executor().schedule(this::fire, Math.max(0, delayMillis), TimeUnit.MILLISECONDS);
		} else {
			nextTime = computeNext(Calendar.getInstance());
			arm();
		}
	}

	public synchronized void stop() {
		running = false;
		cancelled = true;
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		synchronized (pending) {
			pending.remove(this);
		}
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	public boolean isExpired() {
		return schedule != null && schedule.isExpired();
	}

	/** A task with no further run. */
	public synchronized boolean isFinished() {
		return time == null ? done : nextTime == 0;
	}

	public synchronized long getNextTime() {
		return nextTime;
	}

	public synchronized void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	/**
	 * Works out the next run from now and arms the task for it again (a schedule action is armed
	 * here even if it was never started). Returns whether the next run time changed.
	 */
	public synchronized boolean updateNextRun(Calendar now) {
		if (time == null || (cancelled && !running && schedule == null)) {
			return false;
		}
		long old = nextTime;
		nextTime = cancelled ? 0 : computeNext(now);
		if (schedule != null && !cancelled) {
			running = true;
		}
		if (running) {
			arm();
		}
		return old != nextTime;
	}

	private void arm() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
		if (nextTime == 0) {
			running = schedule == null && running;
			return;
		}
		long delay = Math.max(0, nextTime - System.currentTimeMillis());
		future = executor().schedule(this::fire, delay, TimeUnit.MILLISECONDS);
	}

	private void fire() {
		try {
			run();
		} catch (Throwable t) {
			log.warn("Scheduled task failed", t);
		}
		ScheduleListener listener;
		synchronized (this) {
			if (time == null) {
				done = true;
				running = false;
				future = null;
				synchronized (pending) {
					pending.remove(this);
				}
				return;
			}
			// The next run is searched from one minute on, so the same HH:mm is not run twice.
			Calendar after = Calendar.getInstance();
			after.add(Calendar.MINUTE, 1);
			nextTime = computeNext(after);
			if (running) {
				arm();
			}
			listener = schedule;
		}
		if (listener != null) {
			listener.onTaskChanged(this);
		}
	}

	/** The first run at or after now, 0 when there is none. */
	private long computeNext(Calendar now) {
		if (schedule == null) {
			Calendar c = toCalendar(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()), time);
			if (c.before(now)) {
				c.add(Calendar.DATE, 1);
			}
			return c.getTimeInMillis() == Long.MAX_VALUE ? 0 : c.getTimeInMillis();
		}
		Calendar start = toCalendar(schedule.StartDate, time);
		if (start.getTimeInMillis() == Long.MAX_VALUE) {
			return 0;
		}
		String endDate = schedule.EndDate;
		Calendar end = endDate == null || endDate.isEmpty() ? null : toCalendar(endDate, "23:59");
		Calendar c = (Calendar) start.clone();
		if (c.before(now)) {
			if (schedule.RoutineType == ROUTINE_ONCE) {
				return 0;
			}
			c = toCalendar(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()), time);
			if (c.before(now)) {
				c.add(Calendar.DATE, 1);
			}
		}
		for (int i = 0; i < MAX_DAYS_AHEAD; i++) {
			if (end != null && c.after(end)) {
				return 0;
			}
			if (matches(c, start)) {
				return c.getTimeInMillis();
			}
			c.add(Calendar.DATE, 1);
		}
		return 0;
	}

	private boolean matches(Calendar day, Calendar start) {
		switch (schedule.RoutineType) {
		case ROUTINE_ONCE:
			return day.get(Calendar.YEAR) == start.get(Calendar.YEAR)
					&& day.get(Calendar.DAY_OF_YEAR) == start.get(Calendar.DAY_OF_YEAR);
		case ROUTINE_DAILY:
			return true;
		case ROUTINE_WEEKLY:
			return day.get(Calendar.DAY_OF_WEEK) == schedule.Day;
		default:
			long days = Math.round((day.getTimeInMillis() - start.getTimeInMillis()) / 86400000.0);
			return days % Math.max(1, schedule.Every) == 0;
		}
	}

	@Override
	public String toString() {
		return "ScheduledTask[" + (schedule != null ? "schedule " + schedule.SchdIndex + " action " + actionIndex : time)
				+ ", next " + (nextTime == 0 ? "-" : new Date(nextTime)) + "]";
	}
}
