/*
 * Dispatched when an established peer link closed (event 6 left the connection in INIT): dials
 * the peer again, unless something else restarted or stopped the connection meanwhile.
 */
package connection;

class ParserState implements Runnable {
	final DeviceConnection connection;

	ParserState(DeviceConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		if (connection.getStatus() == DeviceConnection.CONN_INIT)
			connection.connect();
	}
}
