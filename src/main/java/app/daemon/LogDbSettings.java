/*
 * Limits of the event log database, kept as JSON under the LOGDB key: the most log rows kept and
 * the most days a row is kept; -1 turns a limit off.
 */
package app.daemon;

import encoding.ConfigBase;

public class LogDbSettings extends ConfigBase {
	public int maxLogCount = -1;
	public int maxLogDays = -1;

	public static LogDbSettings createDefault() {
		return new LogDbSettings();
	}
}
