/*
 * Keeps the log counts shown in the overview: the number of info, warning and error entries in the
 * log database, counted once from the store and then kept up by every entry the EventManager
 * writes, plus each user's checkpoint (the counts the user had last seen).
 */
package app.event;

import app.devicedb.BaseDataAccess;

import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.UserEventCounts;

import java.util.concurrent.ConcurrentHashMap;

public class EventDispatcher {
	final EventManager owner;
	private final EventCounts totals = new EventCounts();
	private final ConcurrentHashMap<String, UserEventCounts> checkpoints = new ConcurrentHashMap<String, UserEventCounts>();

	EventDispatcher(EventManager owner) {
		this.owner = owner;
	}

	/**
	 * Recounts the log database by severity and reads the users' checkpoints.
	 */
	public synchronized void load(BaseDataAccess store) {
		totals.reset();
		checkpoints.clear();
		if (store == null)
			return;
		try {
			store.countLogsBySeverity(totals);
			UserEventCounts[] users = store.listLogCheckpoints();
			if (users != null)
				for (UserEventCounts u : users)
					if (u != null && u.userId != null)
						checkpoints.put(u.userId, u);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void reset() {
		totals.reset();
		checkpoints.clear();
	}

	public synchronized void count(int severity) {
		totals.increment(severity);
	}

	public synchronized EventCounts getTotals() {
		return new EventCounts(totals);
	}

	/**
	 * The entries written since the user's checkpoint; all of them when the user has none.
	 */
	public synchronized EventCounts getCountsFor(String userId) {
		EventCounts counts = new EventCounts(totals);
		UserEventCounts seen = (userId == null) ? null : checkpoints.get(userId);
		if (seen != null) {
			counts.info = Math.max(0, counts.info - seen.info);
			counts.warn = Math.max(0, counts.warn - seen.warn);
			counts.error = Math.max(0, counts.error - seen.error);
		}
		return counts;
	}

	/**
	 * The user's checkpoint, or null when the user never checked the log.
	 */
	public UserEventCounts getUserCounts(String userId) {
		return (userId == null) ? null : checkpoints.get(userId);
	}
}
