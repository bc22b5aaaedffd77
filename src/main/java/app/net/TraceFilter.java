/*
 * Commands kept out of the per-packet debug log of the UDP side; the same list as the TCP side
 * (AbstractAppConnection.UNTRACE_COMMANDS).
 */
package app.net;

public final class TraceFilter {
	private TraceFilter() {
	}

	public static boolean isTraceIgnored(int cmd) {
		return AbstractAppConnection.isTraceIgnored(cmd);
	}
}
