/*
 * Thread diagnostics for the redundancy log output.
 */
package redundancy;

public class ThreadUtils {
	/** The thread's name and its stack, one frame a line. */
	public static String stackTraceOf(Thread thread) {
		StringBuilder sb = new StringBuilder(thread.getName()).append("\r\n");
		for (StackTraceElement e : thread.getStackTrace())
			sb.append("\tat ").append(e).append("\r\n");
		return sb.toString();
	}
}
