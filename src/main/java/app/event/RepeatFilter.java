/*
 * Logback evaluator that throttles logging: errors and above always pass, while lower levels pass
 * once per threshold calls, counted across all events.
 */
package app.event;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.boolex.EventEvaluatorBase;

public class RepeatFilter extends EventEvaluatorBase {
	int threshold = 100;
	int count = 0;

	RepeatFilter(int threshold) {
		this.threshold = threshold;
	}

    public void reset() {
		count = 0;
	}

	public boolean shouldLog(ILoggingEvent event) {
		event.getMarker();

		Level level = event.getLevel();
		if (level.levelInt >= Level.ERROR_INT) {
			// Error and above should always get logged
			return true;
		}
		// Below error, only every threshold-th event passes
		count++;

        // For example, with threshold 3, calls 1 and 2 return false, and call 3 returns true and
        // resets the count.
        if (count == threshold) {
			count = 0;
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean evaluate(Object arg0) {
		return shouldLog((ILoggingEvent) arg0);
	}
}
