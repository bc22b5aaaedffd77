/*
 * A short-lived link to a server that is not (yet) a linked peer, to push something to it: start
 * dials the address with a connection bean of its own, runs the action on the connected Group, and
 * closes a few seconds later, or at once when the server cannot be reached.
 */
package redundancy;

import app.net.HostPortAddress;

import com.obterel.KX.manager.main.ServerMain;

import connection.ConnectionBean;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class RemoteConnector implements ConnectionListener {
	private static final Logger LOG = Log.getLogger(RemoteConnector.class);
	private static final long CLOSE_DELAY_MS = 3000L;

	public interface Action {
		void apply(Group target);
	}

	private final ConnectionBean bean = new ConnectionBean();
	private final Group target;
	private final HostPortAddress address;
	private final Action action;

	public RemoteConnector(Group target, HostPortAddress address, Action action) {
		this.target = target;
		this.address = address;
		this.action = action;
	}

	public void start() {
		try {
			bean.start();
			target.connect(bean, this, address);
		} catch (Exception e) {
			LOG.warn("Cannot connect to " + address, e);
			close();
		}
	}

	@Override
	public void onConnected(Group peer) {
		try {
			action.apply(peer);
		} finally {
			ServerMain.scheduleTask(this::close, CLOSE_DELAY_MS);
		}
	}

	@Override
	public void onConnectFailed(Group peer) {
		LOG.warn("Cannot reach {}", address);
		close();
	}

	@Override
	public void onDisconnected(Group peer) {
	}

	private void close() {
		try {
			target.close();
			bean.stop();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}
}
