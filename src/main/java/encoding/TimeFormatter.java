/*
 * Formats one point in time (milliseconds since the epoch) with a SimpleDateFormat pattern.
 */
package encoding;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
	private final long time;

	public TimeFormatter(long time) {
		this.time = time;
	}

	public String format(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}
}
