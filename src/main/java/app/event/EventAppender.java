/*
 * Logback appender that passes every appended logging event, and every hook given to dispatch, to
 * the single BackupException created in the constructor, which getHandler exposes.
 */
package app.event;

import app.snmp.EventHook;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

public class EventAppender extends AppenderBase {

	BackupException handler;

	public EventAppender() {
		handler = new BackupException();
	}

	protected void appendEvent(ILoggingEvent eventObject) {
		handler.handleEvent(eventObject);
	}

	public void dispatch(EventHook hook) {
		handler.handleHook(hook);
	}

	public BackupException getHandler() {
		return handler;
	}

	@Override
	protected void append(Object eventObject) {
		// The cast assumes an ILoggingEvent; any other object throws ClassCastException.
		appendEvent((ILoggingEvent) eventObject);
	}
}
