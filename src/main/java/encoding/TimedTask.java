/*
 * A DelayedTaskBase that callers look up with hasTask before starting another for the same owner.
 */
package encoding;

public abstract class TimedTask extends DelayedTaskBase {
	protected TimedTask(Object owner, long delayMs) {
		super(owner, delayMs);
	}

	public static boolean hasTask(Object owner, Class<?> type) {
		return find(owner, type) != null;
	}
}
