/*
 * The outgoing side of the server-to-server links, added as a bean to the redundancy component
 * that owns it: its connector dials the peers (CertInfo), its timer runs the retries of failed
 * attempts, and it keeps the DeviceConnections it dialed so they can be released.
 */
package connection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.component.AggregateLifeCycle;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import redundancy.Group;

public class ConnectionBean extends AggregateLifeCycle {
	private final QueuedThreadPool threads = new QueuedThreadPool();
	public final CertInfo connector = new CertInfo(threads) {
		@Override
		public void connect(DeviceConnection destination) throws java.io.IOException {
			if (!connections.contains(destination))
				connections.add(destination);
			super.connect(destination);
		}
	};
	private final List<DeviceConnection> connections = new CopyOnWriteArrayList<DeviceConnection>();
	private final ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "ConnectionBean-retry");
		t.setDaemon(true);
		return t;
	});

	public ConnectionBean() {
		threads.setName("peer-link");
		threads.setDaemon(true);
		addBean(threads);
		addBean(connector);
	}

	/**
	 * Runs task once after delayMs.
	 */
	public void schedule(Runnable task, long delayMs) {
		timer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
	}

	/**
	 * Disconnects the links dialed to the target's address.
	 */
	public void release(Group target) {
		String address = target.getAddr() == null ? null : target.getAddr().getHost() + ":" + target.getAddr().getPort();
		for (DeviceConnection c : connections) {
			if (c.getAddressString().equals(address)) {
				c.disconnect();
				connections.remove(c);
			}
		}
	}

	/**
	 * Disconnects every link.
	 */
	public void release() {
		List<DeviceConnection> all = new ArrayList<DeviceConnection>(connections);
		connections.clear();
		for (DeviceConnection c : all)
			c.disconnect();
	}

	/**
	 * Forgets the links without closing them.
	 */
	public void clear() {
		connections.clear();
	}

	@Override
	protected void doStart() throws Exception {
		timer.setCorePoolSize(1);
		super.doStart();
	}

	@Override
	protected void doStop() throws Exception {
		timer.getQueue().clear();
		timer.setCorePoolSize(0);
		release();
		super.doStop();
	}
}
