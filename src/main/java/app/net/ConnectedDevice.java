/*
 * A device (or peer server) bound to a connection: it is kept powered and refreshed by the
 * packets that arrive and hears the connection's events.
 */
package app.net;

public interface ConnectedDevice {
	String getId();

	void setPowerOn(boolean powerOn);

	void refresh();

	void onConnectionEvent(ConnectionEvent event, AbstractAppConnection connection);

	void onReset();

	/**
	 * An event sent by the other end (CmdEvent 0x406); only peer servers take such events, so a
	 * device ignores it.
	 */
	default void notifyEvent(int eventType, Object param) {
	}
}
