/*
 * Decides what to do each time a connection's idle timer fires, with checkIdle returning the bit
 * flags IDLE_ACTION_LOST and IDLE_ACTION_CLOSE. Until startIdleCheck is called, it pokes the peer
 * once, shortens the timeout to POKE_IDLE_TIME and closes if the next timeout finds it still idle.
 * After that, it reports loss on the first timeout and closes once the idle count reaches
 * maxIdleCount. isNetBack clears the idle flag when traffic resumes.
 */
package app.net;

import java.io.IOException;

import org.eclipse.jetty.io.AsyncEndPoint;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

import protocol.ConfigException;

public class IdleConnectionChecker {
	private final static Logger log = Log.getLogger(IdleConnectionChecker.class);
	private final static int POKE_IDLE_TIME = 1000;
	private static Packet pokePacket;
	static {
		// Built once and shared by all instances; if construction fails, the field stays null and
		// a poke only shortens the timeout without sending.
		try {
			pokePacket = new Packet("S0", 514, "G_all");
		} catch (ConfigException ex) {
			ex.printStackTrace();
			pokePacket = null;
		}
	}

	private int idleCount = 0;
	private boolean idle = false;
	private int maxIdleCount = 0;
	private int idleTimeout = 0;
	private boolean poked = false;
	private boolean checking = false;

	final AbstractAppConnection connection;
	final AsyncEndPoint endPoint;

	public static final int IDLE_ACTION_NONE = 0;
	public static final int IDLE_ACTION_LOST = 1;
	public static final int IDLE_ACTION_CLOSE = 2;

	public IdleConnectionChecker(AbstractAppConnection connection) {
		this.connection = connection;
		this.endPoint = (AsyncEndPoint) this.connection.getEndPoint();
	}

	public boolean isIdle() {
		return idle;
	}

	public void setIdle(boolean idle) {
		this.idle = idle;
	}

	/**
	 * Returns true only when an idle connection recovers in checking mode. In poke mode, recovery
	 * restores the idleTimeout, rearms the poke and returns false.
	 */
	public boolean isNetBack() {
		// set to active
		if (isIdle()) {
			setIdle(false);

			if (checking) {
				return true;
			}
			connection.setMaxIdleTime(idleTimeout);
			poked = false;
		}
		return false;
	}

	/**
	 * In checking mode with maxIdleCount 3, successive calls return 1 (LOST, count 0), then 0 at
	 * counts 1 and 2, then 2 (CLOSE) at count 3. With maxIdleCount 0 the first call returns 3.
	 */
	int checkIdle(long idleForMs) {
		int rc = IDLE_ACTION_NONE;
		if (checking) {
			if (!isIdle()) {
				idleCount = 0;
				setIdle(true);
				rc |= IDLE_ACTION_LOST;
			}
			else {
				idleCount++;
			}
			String address = "";
			String connId = "";
			String localT = "";
			String backT = "";
			if (endPoint != null) {
				address = endPoint.getRemoteAddr();
				localT = endPoint.getLocalPort() + "";
				backT = endPoint.getRemotePort() + "";
			}
			if ((connection != null) && (connection.getConnectedDevice() != null)) {
				connId = connection.getConnectedDevice().getId();
			}
			if (idleCount >= maxIdleCount) {
				rc |= IDLE_ACTION_CLOSE;
				try {
					log.debug("No heartbeat detected rc=CLOSE for {}ms {}(id={})@{}@{}", idleForMs, address, connId, localT, backT);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				try {
					log.debug("No heartbeat detected for {}ms {}(id={})@{}@{}", idleForMs, address, connId, localT, backT);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		else {
			if (!isIdle()) {
				idleCount = 0;
				setIdle(true);
				// The poked flag keeps the peer from being poked again until isNetBack clears it.
				if (!poked) {
					if (pokePacket != null) {
						try {
							connection.send(pokePacket);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					// The shorter timeout makes the idle timer fire again soon; if the connection
					// is still idle then, the else branch returns CLOSE.
					idleTimeout = (int) connection.getMaxIdleTime();
					connection.setMaxIdleTime(POKE_IDLE_TIME);
					poked = true;
					log.debug("Poke device for {}ms {}:{}", idleForMs, endPoint.getRemoteAddr(), endPoint.getRemotePort());
				}
			}
			else {
				rc |= IDLE_ACTION_CLOSE;
				try {
					log.debug("Poke device rc=Close for {}ms {}:{}", idleForMs, endPoint.getRemoteAddr(), endPoint.getRemotePort());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return rc;
	}

	/**
	 * Switches permanently to checking mode, since nothing shown resets checking. The connection
	 * timeout changes only when it differs, and maxIdleCount is replaced while idleCount is left
	 * as is.
	 */
	public void startIdleCheck(int timeout, int maxIterationsLeft) {
		if (!checking) {
			checking = true;
			
		}
		log.debug("startIdleCheck {}:{} on {}:{}", timeout, maxIterationsLeft, endPoint.getRemoteAddr(), endPoint.getRemotePort());
		if (connection.getMaxIdleTime() != timeout) {
			connection.setMaxIdleTime(timeout);
		}
		this.maxIdleCount = maxIterationsLeft;
	}
}
