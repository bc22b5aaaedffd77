/*
 * A task that runs once, after a delay plus a random extra of up to randomMax ms, for one owner
 * object. While it waits it is registered under its owner and class, so callers can find the
 * pending task and update it instead of scheduling another one; it leaves the register just
 * before it runs.
 */
package encoding;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public abstract class DelayedTaskBase implements Runnable {
	private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "DelayedTask");
		t.setDaemon(true);
		return t;
	});
	private static final List<DelayedTaskBase> pending = new ArrayList<>();
	private static final Random random = new Random();

	private final Object owner;
	private final long delayMs;
	private int randomMax = 100;

	protected DelayedTaskBase(Object owner, long delayMs) {
		this.owner = owner;
		this.delayMs = delayMs;
	}

	public void setRandomMax(int randomMax) {
		this.randomMax = randomMax;
	}

	public void schedule() {
		long delay = delayMs + (randomMax > 0 ? random.nextInt(randomMax) : 0);
		synchronized (pending) {
			pending.add(this);
		}
		executor.schedule(() -> {
			synchronized (pending) {
				pending.remove(this);
			}
			try {
				run();
			} catch (Throwable t) {
				LoggerFactory.getLogger(getClass()).warn("Delayed task failed", t);
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	public void start() {
		schedule();
	}

	/** The task of that class still waiting for this owner, or null. */
	public static DelayedTaskBase find(Object owner, Class<?> type) {
		synchronized (pending) {
			for (DelayedTaskBase t : pending) {
				if (t.owner == owner && t.getClass() == type)
					return t;
			}
		}
		return null;
	}
}
