/*
 * Selection for a log query: a time range, a severity (0 for any), a user id, a device id and a
 * keyword looked for in the log text. Unset fields do not restrict the query.
 */
package app.event;

import java.util.Date;

public class LogFilter {
	public Date from;
	public Date to;
	public int severity;
	public String userId;
	public String deviceId;
	public String keyword;
}
