/*
 * Static logging helpers with two paths. warn and error format an SLF4J-style pattern and publish
 * the resulting entry on the server message bus. logWithLevel logs a pattern through the source
 * class's SLF4J logger under a marker derived from an entry.
 */
package app.event;

import com.obterel.KX.manager.main.ServerMain;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

public class Log2 {
	public static void warn(Class<?> source, String pattern, Object... args) {
	    logInternal(4, source, pattern, args);
	 }

	 public static void error(Class<?> source, String pattern, Object... args) {
	    logInternal(8, source, pattern, args);
	 }

	 private static void logInternal(int severity, Class<?> source, String pattern, Object... args) {
		 FormattingTuple tp = MessageFormatter.arrayFormat(pattern, args);
		 LogEntry entry;
		 // Severity 8 selects an error entry; any other value, including the 4 used by warn,
		 // yields a warning entry.
		 if (severity == 8) {
			 entry = BaseEvent.errorEntry(tp.getMessage());
		 } else {
			 entry = BaseEvent.warnEntry(tp.getMessage());
		 }

		 ServerMain.getMessageBus().logEntryFor(entry, source);
	 }

	 public static void logWithLevel(LogEntry entry, Class<?> source, String pattern, Object... args) {
		 Marker marker = MarkerFactory.getMarker(new MarkerDescriptor(entry).toMarkerName());
		 Logger logger = LoggerFactory.getLogger(source);
		 // Severities other than 2, 4 and 8 are dropped without logging.
		 int severity = entry.getSeverity();

		 // Severity: 2 = info, 4 = warning, 8 = error
		 if (severity == 2) logger.info(marker, pattern, args);
		 else if (severity == 4) logger.warn(marker, pattern, args);
		 else if (severity == 8) logger.error(marker, pattern, args);
	 }
}
