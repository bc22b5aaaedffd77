/*
 * Keeps, per thread, the stack of traced calls that are running (name and mode as given to
 * enter), so a stuck or re-entered section can be seen in the debug log and in toString.
 */
package encoding;

import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallTracker {
	private static final Logger logger = LoggerFactory.getLogger(CallTracker.class);
	private final Map<Thread, Deque<String>> active = new ConcurrentHashMap<>();

	public void enter(String name, int mode) {
		Deque<String> calls = active.get(Thread.currentThread());
		if (calls == null) {
			calls = new ConcurrentLinkedDeque<>();
			active.put(Thread.currentThread(), calls);
		}
		calls.push(name + "#" + mode);
		if (logger.isDebugEnabled())
			logger.debug("enter {} [{}] depth {}", name, mode, calls.size());
	}

	public void leave(int mode) {
		Deque<String> calls = active.get(Thread.currentThread());
		if (calls == null || calls.isEmpty())
			return;
		String name = calls.pop();
		if (calls.isEmpty())
			active.remove(Thread.currentThread());
		if (logger.isDebugEnabled())
			logger.debug("leave {} [{}]", name, mode);
	}

	public void exit(int mode) {
		leave(mode);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, Deque<String>> e : active.entrySet())
			sb.append(e.getKey().getName()).append(": ").append(e.getValue()).append("\r\n");
		return sb.toString();
	}
}
