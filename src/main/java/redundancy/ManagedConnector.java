/*
 * The comm control of a peer Group: a lifecycle component that owns the outgoing link to the peer
 * and turns what happens to that link into the peer's events: connected (20482, then 20504), lost
 * (20485), and a failed attempt for the peer's control.
 */
package redundancy;

import com.obterel.KX.manager.main.RedundancyHandler;

import org.eclipse.jetty.util.component.AggregateLifeCycle;

public abstract class ManagedConnector extends AggregateLifeCycle implements RedundancyHandler, ConnectionListener {
	protected final Group group;

	protected ManagedConnector(Group target) {
		group = target;
	}

	/**
	 * The link this server dialed is up and the handshake went out: the link counts as connected
	 * (20482), and, as for a peer that dials in and handshakes, the control checks whether a sync
	 * is due (20504).
	 */
	@Override
	public void onConnected(Group target) {
		target.notifyEvent(20482, null);
		target.notifyEvent(20504, null);
	}

	@Override
	public void onConnectFailed(Group target) {
		Formatter control = target.getControl();
		if (control != null)
			control.onConnectFailed(target);
	}

	@Override
	public void onDisconnected(Group target) {
		target.notifyEvent(20485, null);
	}
}
