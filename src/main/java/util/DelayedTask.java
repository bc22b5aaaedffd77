/*
 * A one-shot task for one owner object, run after a delay (see DelayedTaskBase).
 */
package util;

import encoding.DelayedTaskBase;

public abstract class DelayedTask extends DelayedTaskBase {
	protected DelayedTask(Object owner, long delayMs) {
		super(owner, delayMs);
	}

	public static DelayedTask findPending(Object owner, Class<?> type) {
		return (DelayedTask) find(owner, type);
	}
}
