/*
 * Logback filter of the syslog appender: lets through the event-log lines (those carrying an
 * event marker) at or above the level named by setMarker (the SyslogLevel of the alert settings),
 * and denies everything else.
 */
package app.event;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

public class MarkerFilter extends Filter<ILoggingEvent> {
	Level level = Level.INFO;

	public void setMarker(String levelName) {
		this.level = Level.toLevel(levelName, Level.INFO);
	}

	@Override
	public FilterReply decide(ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;
		if (event.getMarker() == null || !MarkerDescriptor.isEventMarker(event.getMarker().getName()))
			return FilterReply.DENY;
		return event.getLevel().isGreaterOrEqual(level) ? FilterReply.NEUTRAL : FilterReply.DENY;
	}
}
