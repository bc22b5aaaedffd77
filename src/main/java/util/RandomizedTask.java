/*
 * A one-shot task for one owner object, run after its delay plus a random extra of up to
 * setRandomMax ms (see DelayedTaskBase).
 */
package util;

import encoding.DelayedTaskBase;

public abstract class RandomizedTask extends DelayedTaskBase {
	protected RandomizedTask(Object owner, long delayMs) {
		super(owner, delayMs);
	}
}
