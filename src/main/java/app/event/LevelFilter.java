/*
 * Logback filter of the e-mail appender: lets through the event-log lines (those carrying an
 * event marker) whose level reaches the threshold, and denies everything else.
 */
package app.event;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class LevelFilter extends Filter<ILoggingEvent> {
	Level threshold;

	public void setThreshold(String level) {
		this.threshold = Level.toLevel(level, Level.INFO);
	}

	@Override
	public void start() {
		if (threshold == null)
			threshold = Level.INFO;
		super.start();
	}

	@Override
	public FilterReply decide(ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;
		if (event.getMarker() == null || !MarkerDescriptor.isEventMarker(event.getMarker().getName()))
			return FilterReply.DENY;
		return event.getLevel().isGreaterOrEqual(threshold) ? FilterReply.NEUTRAL : FilterReply.DENY;
	}
}
