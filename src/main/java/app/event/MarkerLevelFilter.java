/*
 * Logback filter configured through setThreshold and start; decide casts each event and delegates
 * to decideEvent, which parses the marker name with MarkerDescriptor and consults TrapRegistry.
 */
package app.event;

import app.daemon.TrapRegistry;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import org.slf4j.Marker;

public class MarkerLevelFilter extends Filter {

	Level threshold;

	// Lets an event through only if it reaches the threshold and its marker names a selected trap or has trigger bit 1 set
	public FilterReply decideEvent(ILoggingEvent event) {
		if (!isStarted())
			return FilterReply.NEUTRAL;
		// threshold is non-null here, since start sets it to INFO when it is unset, and an
		// unstarted filter already returned NEUTRAL.
		if (event.getLevel().isGreaterOrEqual(threshold)) {
			if (event instanceof LoggingEvent) {
				LoggingEvent logEvent = (LoggingEvent) event;
				Marker mk = logEvent.getMarker();
				try {
					if (mk != null) {
						MarkerDescriptor md = MarkerDescriptor.fromName(mk.getName());
						if (TrapRegistry.getInstance().isTrapSelected(md.getType()))
							return FilterReply.NEUTRAL;
						if ((md.getTriggerFlag() & 1) > 0)
							return FilterReply.NEUTRAL;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// Also reached for events without a marker and for ILoggingEvent types other than
		// LoggingEvent.
		return FilterReply.DENY;
	}

	public void setThreshold(String level) {
		// Level.toLevel maps an unrecognised name to DEBUG.
		this.threshold = Level.toLevel(level);
	}

	@Override
	public void start() {
		if (this.threshold == null) {
			this.threshold = Level.INFO;
		}
		super.start();
	}

	@Override
	public FilterReply decide(Object event) {
		return decideEvent((ILoggingEvent) event);
	}

}
