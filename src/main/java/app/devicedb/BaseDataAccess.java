/*
 * Base of the data stores: the life cycle around the LogStore operations. start() runs the
 * store's own startup step; shutdown() releases what the store holds. rethrow lets a method pass
 * on any failure it caught, checked or not, without declaring it.
 */
package app.devicedb;

import app.event.BaseEvent;

public abstract class BaseDataAccess implements LogStore {

	/** True while the store can serve requests. */
	public abstract boolean isSupported();

	public void start() {
		startup();
	}

	public abstract void startup();

	public abstract void shutdown();

	/** Lets the store react to a manager event; returns the event to pass on, or null. */
	public abstract BaseEvent handleEvent(BaseEvent event);

	/** Throws the given failure unchanged; declared to return so callers can write "throw rethrow(t)". */
	protected static RuntimeException rethrow(Throwable thrown) {
		return BaseDataAccess.<RuntimeException>sneakyThrow(thrown);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
