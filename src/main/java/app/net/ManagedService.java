/*
 * A service with a start/stop life cycle whose state changes are published as the "state"
 * property. stop runs doStop on a thread of its own (StopTask), which sets STOPPED at the end;
 * restart stops the service and starts it again once STOPPED is reported (StopStateListener).
 */
package app.net;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class ManagedService {
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private ComponentState state = ComponentState.STOPPED;
	volatile Thread stopThread;

	protected abstract void doStart() throws Exception;

	protected abstract void doStop();

	protected void setState(ComponentState newState) {
		ComponentState old;
		synchronized (this) {
			old = state;
			state = newState;
		}
		changeSupport.firePropertyChange("state", old, newState);
	}

	public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(property, listener);
	}

	public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(property, listener);
	}

	/**
	 * Starts only from STOPPED; a failing doStart leaves it STOPPED.
	 */
	public void start() {
		synchronized (this) {
			if (state != ComponentState.STOPPED)
				return;
			state = ComponentState.STARTING;
		}
		changeSupport.firePropertyChange("state", ComponentState.STOPPED, ComponentState.STARTING);
		try {
			doStart();
			setState(ComponentState.STARTED);
		} catch (Exception e) {
			setState(ComponentState.STOPPED);
		}
	}

	/**
	 * Stops only from STARTED, without waiting for doStop.
	 */
	public void stop() {
		Thread thread;
		synchronized (this) {
			if (state != ComponentState.STARTED || stopThread != null)
				return;
			thread = stopThread = new Thread(new StopTask(this), getClass().getSimpleName() + "-stop");
		}
		setState(ComponentState.STOPPING);
		thread.start();
	}

	public void restart() {
		synchronized (this) {
			if (state != ComponentState.STARTED || stopThread != null)
				return;
			addPropertyChangeListener("state", new StopStateListener(this));
		}
		stop();
	}
}
