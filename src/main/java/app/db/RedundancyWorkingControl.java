/*
 * The sessions of one database class. getDefault borrows a session (a pooled one, or a new
 * instance of the class) and setDefault hands it back; the active session is the one a standby
 * copy works on. closeAccess closes the connections of all idle sessions (they reopen on next
 * use), which must happen before the database is shut down; reset drops every session and makes
 * the control uninitialised again.
 */
package app.db;

import java.util.ArrayDeque;

public class RedundancyWorkingControl<T extends DbSession> {
	private final Class<? extends T> type;
	private final ArrayDeque<T> idle = new ArrayDeque<T>();
	private T active;
	private boolean initialized;

	public RedundancyWorkingControl(Class<? extends T> type) {
		this.type = type;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	/** Opens the first session, which creates the database when it does not exist yet. */
	public synchronized void initialize() {
		T session = create();
		session.getConnection();
		idle.push(session);
		initialized = true;
	}

	private T create() {
		try {
			return type.newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("Cannot create a session of " + type.getName(), ex);
		}
	}

	public synchronized T getDefault() {
		T session = idle.poll();
		return session != null ? session : create();
	}

	public synchronized void setDefault(T session) {
		if (session != null && !idle.contains(session)) {
			idle.push(session);
		}
	}

	public synchronized T getActive() {
		return active;
	}

	public synchronized void setActive(T session) {
		active = session;
	}

	public synchronized void openAccess() {
		for (T session : idle) {
			session.getConnection();
		}
	}

	public synchronized void closeAccess() {
		for (T session : idle) {
			session.close();
		}
	}

	public synchronized void reset() {
		closeAccess();
		idle.clear();
		active = null;
		initialized = false;
	}
}
