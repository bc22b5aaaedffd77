/*
 * Stops the owner in order: runs doStop, clears its stopThread reference, then sets its state to
 * STOPPED.
 */
package app.net;

class StopTask implements Runnable {
	final ManagedService owner;
	StopTask(ManagedService owner) {
		this.owner = owner;
	}
	@Override
	public void run() {
		owner.doStop();
		owner.stopThread = null;
		owner.setState(ComponentState.STOPPED);
	}
}
